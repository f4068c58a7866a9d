package com.dratalin;

import com.velreren.engine.core.base.Backdrop;
import com.velreren.engine.core.base.BaseCanvas;
import com.velreren.engine.core.base.BaseTextRenderer;
import com.velreren.engine.core.base.Effect;
import com.velreren.engine.core.base.ImageSource;
import com.velreren.engine.core.base.PackedCoords;
import com.velreren.engine.core.base.ProgressListener;
import com.velreren.engine.core.base.ResourceManager;
import com.velreren.engine.core.base.ScreenInfo;
import com.velreren.engine.core.base.Sprite;
import com.velreren.engine.core.base.TileGraph;
import com.velreren.engine.core.base.TileMap;
import com.velreren.engine.core.base.Unit;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas that acts as its own Runnable and ProgressListener; the constructor loads renderers and
 * sprites and starts in state 1, sub-state 1, with animation on.
 * <p>
 * The game canvas. Holds the game state and draws the screen for each
 * state of the game.
 * <p>
 * Main game screen. It runs one state machine: state picks the screen, and subState picks the step
 * within it. handleKey drives every transition caused by a key press.
 * <p>
 * Game canvas; run() steps the game's state machine, one state and sub-state per pass.
 */
public class ConquerCanvas extends BaseCanvas implements Runnable, ProgressListener {
    private ResourceManager resources = null;
    private Graphics graphics = null;
    private BaseTextRenderer font = null;
    private BaseTextRenderer textFont = null;
    private BaseTextRenderer numberFont = null;
    private Backdrop backdrop = null;
    private TileMap terrainLayer = null;
    private TileMap unitLayer = null;
    private TileMap overlayLayer = null;
    private Unit activeUnit = null;
    private int lastSelectedId = 0;
    private short[] cursorPos = new short[3];
    short[] baseColor = new short[3];
    Sprite[] actionIcons = null;
    Sprite[] icons = null;
    TileGraph loadedSave = null;
    private short[][] movePath = null;
    private int scratchX = 0;
    private int scratchY = 0;
    private int progressValue = 0;
    private int progressTotal = 0;
    private int pageCount = 0;
    private int[] origin = new int[2];
    private Sprite panel = null;
    short boxHeight = 0;
    short boxWidth = 0;
    short lineSpacing = 0;
    short bannerHeight = 0;
    Sprite[] skillIcons = new Sprite[3];
    private Sprite currentSprite = null;
    private Sprite[] sprites;
    private Sprite[] markerSprites;
    private int pageIndex = 0;
    private CAMidlet midlet = null;
    private ScreenInfo display = null;
    private int state = 0;
    private int subState = 0;
    private int savedState = 0;
    private int savedSubState = 0;
    private int nextState = 0;
    private int nextSubState = 0;
    private int resumeState = 0;
    private int resumeSubState = 0;
    private boolean running = false;
    private long stateTimer = 0L;
    private long deadlineTime = 0L;
    private StringBuffer textBuffer = new StringBuffer();
    private StringBuffer[] lines = null;
    private StringBuffer[][] textPages = null;
    private Vector menuLabels = null;
    private Vector menuValues = null;
    private TileGraph itemData = null;
    private int difficulty = 0;
    private int soundSetting = 1;
    private int heldKey = 0;
    private int scrolledLines = 1;
    private int scrollOffset = 0;
    int skillCheck = 1;
    private TileGraph playerUnits = null;
    private TileGraph enemyUnits = null;
    private TileGraph neutralUnits = null;
    private TileGraph animations = null;
    private TileGraph activeList = null;
    private TileGraph unitKeys = null;
    private TileGraph sideMarkers = null;
    private TileGraph targetCache = null;
    private TileGraph corpseUnits = new TileGraph();
    private TileGraph deadList = null;
    private Vector playerQueue = null;
    private Vector enemyQueue = null;
    private Vector neutralQueue = null;
    private Vector currentQueue = null;
    private short actingUnitId = -1;
    private short firstUnitId = -1;
    private Unit attackTarget = null;
    private Random random = new Random(System.currentTimeMillis());
    private Vector effectIds = null;
    private TileGraph actionTypes = null;
    private TileGraph actionDurations = null;
    private TileGraph actionDecrements = null;
    private TileGraph actionCasters = null;
    private TileGraph actionBearers = null;
    private TileGraph actionMagnitudes = null;
    private TileGraph actionValues = null;
    private TileGraph rightIconSpeeds = null;
    private TileGraph rightIconPositions = null;
    private TileGraph rightIconStates = null;
    private TileGraph leftIconSpeeds = null;
    private TileGraph leftIconPositions = null;
    private TileGraph leftIconStates = null;
    private boolean[][] blocked = null;
    private short startCell = 0;
    private short goalCell = 0;
    private Vector visited = new Vector();
    private Vector frontier = new Vector();
    private TileGraph fScore = new TileGraph();
    private TileGraph gScore = new TileGraph();
    private TileGraph heuristic = new TileGraph(64, 16, true, false);
    private TileGraph cameFrom = new TileGraph();
    byte[] saveData = null;
    byte[] loadData = null;
    short volume = 128;
    short lastEffectId = 0;
    short damage = 0;
    private ImageSource mapCursor = null;
    private int floatAmount = 0;
    private long floatDeadline = 0L;
    private short floatUnitId = 0;
    private int currentLine = 0;
    private short[] infoSelection = null;
    private int[][] panelPos = null;
    private int[][] panelSize = null;
    private short[][] infoActionIds = null;
    private short[][] spawnTable = null;
    private short[][] scriptDialogs = null;
    private TileGraph triggerTable = null;
    private short[][] scriptTests = null;
    private short[][] actions = null;
    private TileGraph eventTable = null;
    private TileGraph objectFactory = null;
    private short[][] tilePairs = null;
    private long[][] tilePairTimes = null;
    private Vector pendingTypes = null;
    private Vector pendingArgs = null;
    private Vector pendingSkillIds = null;
    private int returnState = -1;
    private int returnSubState = -1;
    private short introTextId = 0;
    private short titleTextId = 0;
    private short levelIndex = 0;
    private short actionCode = 0;
    private short scriptStep = 0;
    private boolean scriptInterrupted = false;
    private short[][] menuItems = null;
    private short cursorIndex = 0;
    private short xtimeRound = 0;
    private short[] xtimeLevels = null;
    private short[] deployIds = null;
    private short gameMode = 0;
    private long startTime = 0L;
    Player music = null;

    public ConquerCanvas(CAMidlet midlet, ScreenInfo display) {
        this.midlet = midlet;
        this.display = display;
        this.state = 1;
        this.subState = 1;
        this.resumeSubState = 0;
        this.running = true;
        // The resource manager is opened and loaded before anything else because every renderer
        // and sprite below is fetched from it by numeric id.
        this.resources = ResourceManager.open("testRecordStore1");
        // A failed load is only printed, not rethrown, so construction goes on and the load
        // calls below run against whatever the manager holds.
        try {
            this.resources.load();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        this.font = (BaseTextRenderer) this.resources.load((short) 46, false);
        // Each renderer and sprite has its listener cleared right after it is fetched, so none of
        // them report progress to a listener while the canvas is built.
        this.font.setListener(null);
        this.font.initialize();
        this.textFont = (BaseTextRenderer) this.resources.load((short) 45, false);
        this.textFont.setListener(null);
        this.textFont.initialize();
        this.numberFont = (BaseTextRenderer) this.resources.load((short) 47, false);
        this.numberFont.setListener(null);
        this.numberFont.initialize();
        // Line spacing is the text font height plus half of it, rounded down by the shift; a
        // height of 10 gives 15.
        this.lineSpacing = (short) (this.textFont.lineHeight + (this.textFont.lineHeight >> 1));
        // The banner height adds three pixels of padding to the font height; a height of 12
        // gives 15.
        this.bannerHeight = (short) (this.font.lineHeight + 3);
        this.panel = (Sprite) this.resources.load((short) 187, false);
        this.panel.setListener(null);
        // The box height is seven eighths of the panel sprite width, with the eighth rounded down
        // first; a width of 100 gives 12 * 7 = 84.
        this.boxHeight = (short) ((this.panel.getWidth() >> 3) * 7);
        // The box width is three quarters of the panel sprite height, with the quarter rounded down
        // first; a height of 50 gives 12 * 3 = 36.

        this.boxWidth = (short) ((this.panel.getHeight() >> 2) * 3);
        this.currentSprite = (Sprite) this.resources.load((short) 56, false);
        this.currentSprite.setListener(null);
        // The icon slots keep the order of these assignments, not the order of the resource ids,
        // so code that indexes icons depends on this order.
        this.icons = new Sprite[7];
        this.icons[0] = (Sprite) this.resources.load((short) 189, false);
        this.icons[1] = (Sprite) this.resources.load((short) 190, false);
        this.icons[2] = (Sprite) this.resources.load((short) 141, false);
        this.icons[3] = (Sprite) this.resources.load((short) 142, false);
        this.icons[4] = (Sprite) this.resources.load((short) 140, false);
        this.icons[5] = (Sprite) this.resources.load((short) 143, false);
        this.icons[6] = (Sprite) this.resources.load((short) 188, false);
        // Walks the icon array from its last slot down to slot 0; every slot must already be
        // filled or the setListener call throws.
        int i = this.icons.length;
        while (--i >= 0) {
            this.icons[i].setListener(null);
        }
        // The unit lists and animations share the (false, true) flags, while unitKeys uses the
        // opposite pair.
        this.playerUnits = new TileGraph(false, true);
        this.enemyUnits = new TileGraph(false, true);
        this.neutralUnits = new TileGraph(false, true);
        this.animations = new TileGraph(false, true);
        this.unitKeys = new TileGraph(true, false);
        this.levelIndex = 0;
        this.loadedSave = new TileGraph();
        // The splash deadline is set 1.5 seconds from now, measured from the system clock at
        // construction.
        this.stateTimer = System.currentTimeMillis() + 1500L;
        // The settings are loaded only after the renderers and sprites above are in place,
        // since the constructor fetches them first.
        this.loadSettings();
        // Music only plays while soundSetting is 0
        if (this.soundSetting == 0) {
            this.loadMusic("/sound.mid", "audio/midi");
        }
    }

    /**
     * Draws the screen of the current state and sub-state
     */
    public void drawFrame(Object g) {

        // The Graphics passed in is kept in a field because the helper draw methods paint through
        // this field rather than take a parameter.
        graphics = (Graphics) g;

        // Any exception thrown while drawing is caught at the end and ignored. The rest of that
        // frame is then not drawn, and state and subState keep whatever values they had when it
        // was thrown.
        try {

            switch (state) {

                case 1:
                    switch (subState) {

                        case 0:

                            // The intro ends once the upper picture has reached scratchY and the
                            // lower one scratchX. Both are checked with >= and <=, so a step
                            // that overshoots still ends the slide.
                            if ((sprites[0].pos[1] >= scratchY) && (sprites[1].pos[1] <= scratchX)) {

                                // After both pictures arrive, the frame is held for 1500 ms before
                                // the next pictures are laid out. Nothing is repainted during this
                                // wait, so the last painted frame stays on screen.
                                if ((stateTimer + 1500L) < System.currentTimeMillis()) {
                                    // Sprites 2 and 3 are stacked around the vertical centre.
                                    // Sprite 2 ends half its height above the centre line and
                                    // sprite 3 starts at the centre line.
                                    centerOn(sprites[2].getWidth(), sprites[2].getHeight());
                                    sprites[2].pos[0] = (short) (origin[0]);
                                    sprites[2].pos[1] = (short) ((display.getHeight() >> 1) - sprites[2].getHeight() - (sprites[2].getHeight() >> 1));
                                    centerOn(sprites[3].getWidth(), sprites[3].getHeight());
                                    sprites[3].pos[0] = (short) (origin[0]);
                                    sprites[3].pos[1] = (short) ((display.getHeight() >> 1));
                                    // From here stateTimer holds a deadline, not the last frame
                                    // time. Sub-state 10 shows its pictures until 2500 ms from
                                    // now.
                                    stateTimer = System.currentTimeMillis() + 2500L;
                                    subState = 10;
                                }

                                break;
                            }

                            // Outside fast mode the pictures move at most once every 20 ms. When
                            // heldKey is above 0 they move on every call, and each step is also
                            // doubled below.
                            if (stateTimer + 20L < System.currentTimeMillis() || heldKey > 0) {
                                fillScreen(16777215);

                                // The upper picture moves down 1 px per step, or 2 px in fast
                                // mode.
                                if ((sprites[0].pos[1]) < scratchY) {
                                    if (heldKey > 0) {
                                        sprites[0].pos[1]++;
                                    }
                                    sprites[0].pos[1]++;
                                }

                                // The lower picture moves up 2 px per step, or 4 px in fast mode.
                                // For example, with a 320 px display and 100 px pictures, the
                                // upper one travels from -100 to 110, which is 210 steps. The
                                // lower one travels from 680 to 210, which is 235 steps.
                                if (sprites[1].pos[1] > scratchX) {
                                    if (heldKey > 0) {
                                        sprites[1].pos[1] -= 2;
                                    }
                                    sprites[1].pos[1] -= 2;
                                }

                                // Both pictures are painted every step, even after one of them has
                                // stopped, because the screen was just cleared.
                                sprites[0].paint(graphics, sprites[0].pos[0], sprites[0].pos[1], (byte) 0);
                                sprites[1].paint(graphics, sprites[1].pos[0], sprites[1].pos[1], (byte) 0);

                                // The step time is taken after painting, so the next step waits 20
                                // ms from now.
                                stateTimer = System.currentTimeMillis();
                            }

                            break;

                        // Sub-state 1 builds the intro only once. It allocates a fresh six-slot
                        // array and then leaves this sub-state straight away.
                        case 1:
                            sprites = new Sprite[6];

                            sprites[0] = (Sprite) resources.load((short) 205, false);
                            // The listener is cleared on each loaded sprite so that no animation
                            // callbacks reach this canvas.
                            sprites[0].setListener(null);
                            centerOn(sprites[0].getWidth(), sprites[0].getHeight());
                            sprites[0].pos[0] = (short) (origin[0]);
                            sprites[0].pos[1] = (short) (-sprites[0].getHeight());
                            // scratchY is the y at which the upper picture is vertically
                            // centred, for example (320 / 2) - (100 / 2) = 110.
                            scratchY = (short) ((display.getHeight() >> 1) - (sprites[0].getHeight() >> 1));

                            sprites[1] = (Sprite) resources.load((short) 204, false);
                            sprites[1].setListener(null);
                            centerOn(sprites[1].getWidth(), sprites[1].getHeight());

                            // Distance the upper picture still has to travel; the lower one starts twice as far away
                            short travel = (short) ((display.getHeight() >> 1) - (sprites[0].getHeight() >> 1) - sprites[0].pos[1]);

                            sprites[1].pos[0] = (short) (origin[0]);
                            sprites[1].pos[1] = (short) ((display.getHeight() >> 1) + (travel << 1) + sprites[1].getHeight());
                            // scratchX uses the height of the upper picture, not the lower one.
                            // The lower picture stops at the bottom edge of the centred upper
                            // picture, for example 160 + 50 = 210.
                            scratchX = (short) ((display.getHeight() >> 1) + (sprites[0].getHeight() >> 1));

                            // Sprites 2, 3 and 4 are only loaded here. Their positions are set
                            // later, just before the sub-state that shows them.
                            sprites[2] = (Sprite) resources.load((short) 202, false);
                            sprites[2].setListener(null);
                            sprites[3] = (Sprite) resources.load((short) 206, false);
                            sprites[3].setListener(null);

                            sprites[4] = (Sprite) resources.load((short) 203, false);
                            sprites[4].setListener(null);
                            sprites[5] = (Sprite) resources.load((short) 54, false);
                            sprites[5].setListener(null);
                            // Sprite 5 is centred now because sub-state 11 paints it without
                            // laying it out again.
                            centerOn(sprites[5].getWidth(), sprites[5].getHeight());
                            sprites[5].pos[0] = (short) (origin[0]);
                            sprites[5].pos[1] = (short) (origin[1]);

                            // Which sub-state comes next is held in resumeSubState, so the same loading
                            // step can lead into different intro sequences.
                            subState = resumeSubState;

                            break;

                        case 6:
                            fillScreen(6697830);
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            resources.loadText((short) 33, true, textBuffer);
                            // This call is used only for the horizontal centring of the text. Its
                            // y comes from the box bottom minus two character widths.
                            centerOn(textFont.charWidth * textBuffer.length(), boxHeight);
                            textFont.drawText(graphics, textBuffer, origin[0], (origin[1] + boxHeight - (textFont.charWidth << 1)), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            // The colour is set back to the background colour after the text;
                            // drawCenteredSprite then paints the logo.
                            graphics.setColor(6697830);
                            drawCenteredSprite();
                            drawBanner((short) 217, 2);

                            break;

                        case 10:

                            // Sub-state 10 keeps showing sprites 2 and 3 until the deadline set on
                            // entry, then falls through to the dialog in sub-state 6.
                            if (stateTimer > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[2].paint(graphics, sprites[2].pos[0], sprites[2].pos[1], (byte) 0);
                                sprites[3].paint(graphics, sprites[3].pos[0], sprites[3].pos[1], (byte) 0);
                            } else {
                                subState = 6;
                            }

                            break;

                        // Sub-state 11 shows sprite 5 until its deadline. The caller must set
                        // stateTimer before entering it.
                        case 11:

                            if (stateTimer > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[5].paint(graphics, sprites[5].pos[0], sprites[5].pos[1], (byte) 0);
                            } else {
                                // Sprite 4 is placed so that its bottom edge sits on the centre
                                // line. Sprite 3 is placed half its height below the centre line.
                                centerOn(sprites[4].getWidth(), sprites[4].getHeight());
                                sprites[4].pos[0] = (short) (origin[0]);
                                sprites[4].pos[1] = (short) ((display.getHeight() >> 1) - sprites[4].getHeight());
                                centerOn(sprites[3].getWidth(), sprites[3].getHeight());
                                sprites[3].pos[0] = (short) (origin[0]);
                                sprites[3].pos[1] = (short) ((display.getHeight() >> 1) + (sprites[3].getHeight() >> 1));
                                // A new 2500 ms deadline is set for sub-state 12, which then
                                // returns to sub-state 6.
                                stateTimer = System.currentTimeMillis() + 2500L;

                                subState = 12;
                            }

                            break;

                        case 12:

                            if (stateTimer > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[4].paint(graphics, sprites[4].pos[0], sprites[4].pos[1], (byte) 0);
                                sprites[3].paint(graphics, sprites[3].pos[0], sprites[3].pos[1], (byte) 0);
                            } else {
                                subState = 6;
                            }

                            break;
                    }

                    break;

                case 2:
                    fillScreen(6697830);
                    centerOn(boxWidth, boxHeight);
                    drawPanel(origin, new int[]{boxWidth, boxHeight}, true, true, true, true);

                    // In the list states, subState is the selected row and is passed to the
                    // counter with the row count.
                    drawCounter(subState, menuItems.length);

                    break;

                case 3:
                    fillScreen(6697830);
                    centerOn(boxWidth, boxHeight);
                    drawPanel(origin, new int[]{boxWidth, boxHeight}, true, true, true, true);

                    drawCounter(subState, GameData.gameTypeMenu.length);
                    break;

                case 4:
                    fillScreen(6697830);
                    centerOn(boxWidth, boxHeight);
                    drawPanel(origin, new int[]{boxWidth, boxHeight}, false, true, true, true);

                    drawCounter(subState, GameData.optionsMenu.length);

                    // lines[subState] is the title of the selected setting, drawn 10 px above the
                    // box centre. It is indexed before the bound check below, so lines must have
                    // an entry for every subState value.
                    centerOn(textFont.charWidth * lines[subState].length(), textFont.lineHeight);
                    textFont.drawText(graphics, lines[subState], origin[0], origin[1] - 10, textFont.charWidth * lines[subState].length(), textFont.lineHeight, 0, lines[subState].length(), false, 0);

                    // Only indexes that have a setting name get the two option labels. Any further
                    // row shows just its title.
                    if (subState < GameData.optionsMenu.length) {
                        Sprite arrowIcon = icons[1];
                        int leftX = 0;
                        int rightX = 0;
                        int rowY = 0;

                        int firstWidth = textFont.charWidth * textPages[subState][0].length();
                        centerOn(firstWidth, textFont.lineHeight);
                        textFont.drawText(graphics, textPages[subState][0], origin[0], origin[1] + 5, textFont.charWidth * textPages[subState][0].length(), textFont.lineHeight, 0, textPages[subState][0].length(), false, 0);

                        // The arrows mark the selected option of the setting
                        if ((subState == 0 && difficulty == 0) || (subState == 1 && soundSetting == 0)) {
                            leftX = origin[0];
                            // rightX is the x of the last character of the label, so the right
                            // arrow sits 8 px past that character's left edge.
                            rightX = leftX + firstWidth - textFont.charWidth;
                            rowY = origin[1] + 5;
                        }

                        int secondWidth = textFont.charWidth * textPages[subState][1].length();
                        centerOn(secondWidth, textFont.lineHeight);
                        textFont.drawText(graphics, textPages[subState][1], origin[0], origin[1] + 15, textFont.charWidth * textPages[subState][1].length(), textFont.lineHeight, 0, textPages[subState][1].length(), false, 0);

                        // A leftX or rowY that is still 0 means the first option was not picked,
                        // so the arrows mark the second label 15 px below the centre.
                        if (leftX == 0 || rowY == 0) {
                            leftX = origin[0];
                            rightX = leftX + secondWidth - textFont.charWidth;
                            rowY = origin[1] + 15;
                        }

                        // The arrow is centred vertically on the text row. For example, with an 8
                        // px font and a 4 px icon it is offset 4 - 2 = 2 px.
                        int arrowY = rowY + ((textFont.lineHeight >> 1) - (icons[1].getHeight() >> 1));
                        arrowIcon.paint(graphics, (leftX - 8), arrowY, (byte) 0);
                        arrowIcon.paint(graphics, (rightX + 8), arrowY, (byte) 0);
                    }
                    break;

                case 5:
                    switch (subState) {

                        case 1:
                            fillScreen(6697830);
                            centerOn(panelPos[0][0], panelPos[0][1]);
                            drawTextMenu(new int[]{origin[0], origin[1]}, panelPos[0], -1);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                case 6:
                    renderScrollingText(savedState, savedSubState);
                    drawBanner((short) 219, 2);
                    break;

                case 8:
                    switch (subState) {

                        case 1:
                            // Part 0 is the panel frame. Parts 2 to 4 hold text lines 1 to 3, and
                            // part 5 only supplies the vertical offset of the arrows.
                            drawPanel(panelPos[0], panelSize[0], false, false, false, true);

                            textFont.drawText(graphics, lines[1], panelPos[2][0], panelPos[2][1], panelSize[2][0], panelSize[2][1], 0, lines[1].length(), false, 0);

                            textFont.drawText(graphics, lines[2], panelPos[3][0], panelPos[3][1], panelSize[3][0], panelSize[3][1], 0, lines[2].length(), false, 0);

                            textFont.drawText(graphics, lines[3], panelPos[4][0], panelPos[4][1], panelSize[4][0], panelSize[4][1], 0, lines[3].length(), false, 0);

                            Sprite arrowIcon = icons[1];

                            // pageIndex 0 puts the arrows around line 2, any other value puts them
                            // around line 3.
                            if (pageIndex == 0) {

                                arrowIcon.paint(graphics, (panelPos[3][0] - 8), (panelPos[3][1] + panelSize[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (panelPos[3][0] + panelSize[3][0] + 8), (panelPos[3][1] + panelSize[5][1]), (byte) 0);

                            } else {
                                arrowIcon.paint(graphics, (panelPos[4][0] - 8), (panelPos[4][1] + panelSize[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (panelPos[4][0] + panelSize[4][0] + 8), (panelPos[4][1] + panelSize[5][1]), (byte) 0);
                            }

                            break;
                    }

                    break;

                case 9:
                    switch (subState) {

                        case 2:
                            drawTextMenu(panelPos[0], panelSize[0], cursorIndex);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                case 12:
                    switch (subState) {

                        case 1:
                            fillScreen(6697830);
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            graphics.setColor(6697830);
                            drawCenteredSprite();

                            resources.loadText((short) 33, true, textBuffer);
                            centerOn(textFont.charWidth * textBuffer.length(), boxHeight);
                            textFont.drawText(graphics, textBuffer, origin[0], (origin[1] + boxHeight - (textFont.charWidth << 1)), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            break;
                    }

                    break;

                case 15:

                    // These flags decide which overlays are drawn after the switch. A value of 0
                    // skips the overlay, and bannerId holds a banner resource id.
                    int showHud = 0,
                            showDamageFloat = 0,
                            showHealthBars = 0,
                            bannerId = 0;

                    switch (subState) {
                        case 1:
                            tickCursor();
                            backdrop.paint(graphics);
                            showDamageFloat = 1;
                            showHealthBars = 1;
                            showHud = 1;

                            // Banner 208 is shown only when playerQueue holds as many entries
                            // as there are player unit rows, and active unit stats 0 and 23 are equal.
                            if ((playerQueue.size() == playerUnits.count) && (activeUnit.stats[0] == activeUnit.stats[23])) {
                                bannerId = 208;
                            }

                            break;

                        case 2:
                            // The cursor animates here only while active unit stat 26 is positive.
                            if (activeUnit.stats[26] > 0) {
                                tickCursor();
                            }

                            backdrop.paint(graphics);
                            drawContinueBanner();
                            drawMarkers();

                            showDamageFloat = 1;
                            showHealthBars = 1;
                            showHud = 1;

                            // When active unit stat 0 falls below stat 26, banner 216 is raised, which
                            // moves the game to sub-state 5 below.
                            if (activeUnit.stats[0] < activeUnit.stats[26]) {
                                bannerId = 216;
                            }

                            break;

                        case 3:

                            showDamageFloat = 1;
                            showHealthBars = 1;
                            showHud = 1;

                            break;

                        case 4:
                            if (activeUnit.facing != 0) {
                                backdrop.paint(graphics);
                            }

                            showDamageFloat = 1;
                            showHealthBars = 1;
                            showHud = 1;

                            break;

                        case 5:
                            bannerId = 216;

                            showDamageFloat = 1;
                            showHealthBars = 0;
                            showHud = 1;

                            break;

                        case 6:

                            // Sub-state 6 draws the field only while active unit stat 0 is at least stat
                            // 5. Otherwise it draws no overlays and shows banner 216.
                            if (activeUnit.stats[0] >= activeUnit.stats[5]) {
                                backdrop.paint(graphics);

                                short attackStyle = activeUnit.stats[10];

                                // The continue banner shows only for attack styles 1 and 3.
                                if ((attackStyle == 1) || (attackStyle == 3)) {
                                    drawContinueBanner();
                                }

                                drawMarkers();

                                showHud = 1;
                                showDamageFloat = 1;
                                showHealthBars = 1;
                                break;
                            }

                            bannerId = 216;

                            break;

                        case 8:

                            showDamageFloat = 1;
                            showHealthBars = 1;
                            showHud = 1;

                            break;

                        default:
                            backdrop.paint(graphics);
                            break;
                    }

                    // The tile swaps and animation update run in every sub-state of state 15, after
                    // that sub-state has drawn.
                    swapAnimatedTiles();
                    updateAnimations();

                    if (showDamageFloat != 0) {
                        drawDamageFloat();
                    }

                    if (showHealthBars != 0) {
                        drawNearbyHealthBars(activeUnit);
                    }

                    if (showHud != 0) {
                        slideEffectIcons();
                        drawStats(graphics);
                    }

                    // Banner 216 also switches to state 15, sub-state 5, before it is drawn.
                    // Sub-state 5 sets the same banner, so it stays on screen on later frames.
                    if (bannerId > 0) {
                        if (bannerId == 216) {
                            setState(15, 5, false);
                        }

                        drawBanner((short) bannerId, 1);
                    }

                    break;

                case 16:
                    switch (subState) {

                        case 1:
                            backdrop.paint(graphics);
                            break;
                    }

                    break;

                case 18:
                    swapAnimatedTiles();
                    backdrop.paint(graphics);
                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 19:
                    backdrop.paint(graphics);
                    swapAnimatedTiles();
                    slideEffectIcons();
                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 20:
                    switch (subState) {

                        case 2:
                            swapAnimatedTiles();
                            backdrop.paint(graphics);
                            drawDamageFloat();
                            drawStats(graphics);

                            // subState is set to currentLine only while the panel and counter are
                            // drawn, then restored. This keeps the game in sub-state 2 while the
                            // counter shows the selected row.
                            int realSubState = subState;

                            subState = currentLine;
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, true, true, true, false);
                            drawCounter(subState, lines.length);
                            subState = realSubState;

                            // menuValues must have an entry for currentLine. An id of -1 shows
                            // action icon 0 in the corner, and any other negative id shows no icon
                            // or values.
                            Integer itemId = (Integer) menuValues.elementAt(currentLine);

                            if (itemId.intValue() >= 0) {
                                Sprite imgIcon = getActionIcon(itemId.intValue());
                                imgIcon.paint(graphics, (display.getWidth() - imgIcon.getWidth() - 2), (bannerHeight + 2), (byte) 0);

                            } else if (itemId.intValue() == -1) {
                                Sprite imgIcon = getActionIcon(0);
                                imgIcon.paint(graphics, (display.getWidth() - imgIcon.getWidth() - 2), (bannerHeight + 2), (byte) 0);

                            }

                            if (itemId.intValue() >= 0) {
                                short[] skillInfo = itemData.getChildren((short) itemId.intValue());

                                // A positive first column of the item row is shown as a single
                                // number followed by icon 5, centred one line below the box
                                // centre.
                                if (skillInfo[0] > 0) {
                                    textBuffer = new StringBuffer(new Short(skillInfo[0]).toString());

                                    centerOn(textBuffer.length() * textFont.charWidth, textFont.lineHeight);

                                    origin[1] += (textFont.lineHeight + 2);
                                    textFont.drawText(graphics, textBuffer, origin[0], origin[1], 0, 0, 0, textBuffer.length(), false, 0);
                                    icons[5].paint(graphics, (origin[0] + textBuffer.length() * textFont.charWidth), origin[1], (byte) 0);
                                } else {
                                    // Otherwise columns 4 and 5 of the item table are shown. For
                                    // example, 12 and 3 give "12  3", with icon 4 after "12" and
                                    // icon 3 after the whole text.
                                    int apCost = GameData.actionTable[itemId.intValue()][4];
                                    int mpCost = GameData.actionTable[itemId.intValue()][5];

                                    StringBuffer apText = new StringBuffer(new Integer(apCost).toString());
                                    StringBuffer mpText = new StringBuffer(new Integer(mpCost).toString());

                                    if (mpCost > 0) {
                                        textBuffer = new StringBuffer(mpText.toString());
                                        // mpCost and apCost are reused as the digit counts of their
                                        // numbers. The counts stay positive, so the icon checks
                                        // below still follow the original values.
                                        mpCost = mpText.length();

                                        if (apCost > 0) {
                                            textBuffer.insert(0, "  ").insert(0, apText.toString());
                                            apCost = apText.length();
                                        }
                                    } else if (apCost > 0) {
                                        textBuffer = new StringBuffer(apText.toString());
                                        apCost = apText.length();
                                    }

                                    // When both values are 0 or below, textBuffer keeps its
                                    // previous content and that content is drawn here.
                                    centerOn(textBuffer.length() * textFont.charWidth, textFont.lineHeight);

                                    origin[1] += (textFont.lineHeight + 2);
                                    textFont.drawText(graphics, textBuffer, origin[0], origin[1], 0, 0, 0, textBuffer.length(), false, 0);

                                    if (apCost > 0) {
                                        icons[4].paint(graphics, (origin[0] + apText.length() * textFont.charWidth), origin[1], (byte) 0);
                                    }

                                    if (mpCost > 0) {
                                        icons[3].paint(graphics, (origin[0] + textBuffer.length() * textFont.charWidth), origin[1], (byte) 0);
                                    }
                                }
                            }

                            // A dialog result below 1 is turned into a banner frame and shown over
                            // the list.
                            if ((skillCheck) < 1) {
                                drawBanner(bannerForResult(skillCheck), 1);
                            }

                            break;
                    }

                    break;

                case 21:

                    if (activeUnit.facing != 0) {
                        backdrop.paint(graphics);
                    }

                    swapAnimatedTiles();

                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 22:

                    switch (subState) {

                        case 3:
                            // The selection highlight is shown until 750 ms before the deadline
                            int blinkOn = (deadlineTime - 750L) > System.currentTimeMillis() ? 1 : 0;

                            fillScreen(6697830);
                            currentSprite.paint(graphics, 4, 4, (byte) 0);

                            // infoSelection[0] non-zero means the portrait is the selected part.
                            if ((blinkOn != 0) && (infoSelection[0] != 0)) {
                                graphics.setColor(10066380);
                                graphics.drawRect(panelPos[0][0] - 1, panelPos[0][1] - 1, (currentSprite.getWidth() + 1), (currentSprite.getHeight() + 1));
                            }

                            drawPanel(panelPos[1], panelSize[1], false, false, false, false);

                            // Each stat row is drawn textFont.lineHeight + 2 px below the previous one,
                            // starting 10 px into the panel and 15 px from its left edge.
                            textBuffer = new StringBuffer(new StringBuffer().append("AP:").append(activeUnit.stats[0]).append("/").append(activeUnit.stats[23]).toString());
                            textFont.drawText(graphics, textBuffer, (panelPos[1][0] + 15), (panelPos[1][1] + 10), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);
                            textBuffer = new StringBuffer(new StringBuffer().append("HP:").append(activeUnit.stats[16]).append("/").append(activeUnit.stats[24]).toString());

                            textFont.drawText(graphics, textBuffer, (panelPos[1][0] + 15), (panelPos[1][1] + 10 + textFont.lineHeight + 2), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);
                            textBuffer = new StringBuffer(new StringBuffer().append("MP:").append(activeUnit.stats[21]).append("/").append(activeUnit.stats[25]).toString());

                            textFont.drawText(graphics, textBuffer, (panelPos[1][0] + 15), (panelPos[1][1] + 10 + ((textFont.lineHeight + 2) << 1)), (textFont.charWidth * textBuffer.length()), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            drawPanel(panelPos[2], panelSize[2], false, false, false, false);

                            // The three icons are centred assuming each is as wide as action icon
                            // 0. For example, a 100 px panel and 16 px icons give a start of 50 -
                            // 5 - 16 - 8 = 21, and a span of 21 to 79.
                            int x = panelPos[2][0] + (panelSize[2][0] >> 1) - 5 - getActionIcon(0).getWidth() - (getActionIcon(0).getWidth() >> 1);
                            int y = panelPos[2][1] + 5;
                            for (int j = 0; j < skillIcons.length; j++) {
                                skillIcons[j].paint(graphics, x, y, (byte) 0);

                                // infoSelection[1] is 1-based, and 0 means none of the stat icons is
                                // selected.
                                if ((blinkOn != 0) && ((infoSelection[1] - (j + 1)) == 0)) {
                                    graphics.setColor(3355494);
                                    graphics.drawRect(x - 1, y - 1, (skillIcons[j].getWidth() + 1), (skillIcons[j].getHeight() + 1));
                                }

                                x += (5 + skillIcons[j].getWidth());
                            }

                            if (sprites != null) {
                                // The paging marks of the item panel are enabled only when there
                                // are more than 3 item sprites. The other mark follows whether the
                                // item row is selected.
                                drawPanel(panelPos[3], panelSize[3], false, sprites.length > 3, infoSelection[2] != 0, false);

                                x = panelPos[3][0] + (panelSize[3][0] >> 1) - 5 - sprites[0].getWidth() - (sprites[0].getWidth() >> 1);
                                y = panelPos[3][1] + 5;

                                // At most 3 sprites are shown, starting at pageIndex
                                for (int j = 0; ((sprites.length - (pageIndex + j)) > 0); j++) {
                                    sprites[pageIndex + j].paint(graphics, x, y, (byte) 0);

                                    // infoSelection[2] is 1-based within the visible page, and 0 means
                                    // no item is selected.
                                    if ((blinkOn != 0) && ((infoSelection[2] - (j + 1)) == 0)) {
                                        graphics.setColor(3355494);
                                        graphics.drawRect(x - 1, y - 1, (sprites[pageIndex + j].getWidth() + 1), (sprites[pageIndex + j].getHeight() + 1));
                                    }

                                    x += (5 + sprites[pageIndex + j].getWidth());

                                    if (j >= 2) {
                                        break;
                                    }
                                }
                            } else {
                                drawPanel(panelPos[3], panelSize[3], false, false, false, false);
                            }

                            drawBanner((short) 218, 2);

                            break;

                        case 4:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                            drawPanel(panelPos[1], panelSize[1], false, false, false, false);

                            textBuffer = new StringBuffer();
                            resources.loadText(
                                    activeUnit.stats[27], true, textBuffer);
                            centerBox(panelPos[1], panelSize[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight);
                            // The three text rows are centred in part 1: the name one character
                            // height above the centre, the level on it, and the XP one height
                            // below.
                            textFont.drawText(graphics, textBuffer, origin[0], (origin[1] - textFont.lineHeight), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            textBuffer = new StringBuffer(new Integer(activeUnit.stats[19]).toString());
                            textBuffer.insert(0, "LEVEL ");

                            centerBox(panelPos[1], panelSize[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight);
                            textFont.drawText(graphics, textBuffer, origin[0], origin[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            short xp = activeUnit.stats[33];
                            textBuffer = new StringBuffer(new Integer(xp).toString());
                            textBuffer.insert(0, "XP ");
                            // The XP target shown is the next threshold above the value. For
                            // example, 75 shows "/75", 76 shows "/150", 300 shows "/300" and 301
                            // shows "/MAX".
                            if ((xp - 300) > 0) {
                                textBuffer.append("/MAX");
                            } else if ((xp - 150) > 0) {
                                textBuffer.append("/300");
                            } else if ((xp - 75) > 0) {
                                textBuffer.append("/150");
                            } else {
                                textBuffer.append("/75");
                            }

                            centerBox(panelPos[1], panelSize[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight);
                            textFont.drawText(graphics, textBuffer, origin[0], (origin[1] + textFont.lineHeight), textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            drawTextMenu(panelPos[4], panelSize[4], -1);
                            drawBanner((short) 218, 2);

                            break;

                        case 5:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                            drawPanel(panelPos[1], panelSize[1], false, false, false, false);

                            short itemId;
                            // A selected stat icon takes precedence. Otherwise the item id comes
                            // from the item row at pageIndex plus the selected 1-based slot.
                            if (infoSelection[1] != 0) {
                                itemId = infoActionIds[0][(infoSelection[1] - 1)];
                            } else {
                                itemId = infoActionIds[1][pageIndex + infoSelection[2] - 1];
                            }

                            // Column 1 of the item table is the text id of the item description.
                            short descriptionId = GameData.actionTable[itemId][1];

                            resources.loadText(descriptionId, false, textBuffer);
                            centerBox(panelPos[1], panelSize[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight);
                            textFont.drawText(graphics, textBuffer, origin[0], origin[1], textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);

                            drawTextMenu(panelPos[4], panelSize[4], -1);
                            drawBanner((short) 218, 2);

                            break;

                        default:
                            break;
                    }
                    break;

                case 23:

                    switch (subState) {

                        case 3:

                            centerOn(boxWidth, boxHeight);

                            // The box corner is copied into its own array before drawing the panel
                            // and counter text, so later changes to origin do not move them.
                            // subState is swapped to currentLine for the same drawing and then put
                            // back.
                            int realSubState = subState;
                            int[] boxCorner = new int[2];
                            boxCorner[0] = origin[0];
                            boxCorner[1] = origin[1];

                            subState = currentLine;
                            drawPanel(boxCorner, new int[]{boxWidth, boxHeight}, true, true, true, true);
                            drawCounterText(currentLine, lines.length, boxCorner, new int[]{boxWidth, boxHeight});
                            subState = realSubState;

                            break;
                    }

                    break;

                case 24:

                    switch (subState) {

                        case 1:
                            renderScrollingText(24, 4);
                            drawBanner((short) 219, 2);

                            break;

                        case 4:

                            fillScreen(6697830);
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);
                            // Centring an 80 x 7 area sets the reference y. Each text row i is
                            // then drawn at that y - 15 + i * lineSpacing, centred on its own
                            // width.
                            centerOn(80, 7);

                            // lines may be null or hold null rows. Those are skipped, but a
                            // skipped row still takes up its line spacing.
                            if (lines != null) {
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i] != null) {

                                        centerOn(textFont.charWidth * lines[i].length(), textFont.lineHeight);

                                        textFont.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineSpacing)), (textFont.charWidth * lines[i].length()), textFont.lineHeight, 0, lines[i].length(), false, 0);
                                    }
                                }
                            }

                            centerOn(boxWidth, boxHeight);

                            // The bar height is half the width of icon 6, and the bar is inset
                            // four bar heights on each side. For example, a 16 px icon gives an 8
                            // px bar inset by 32 px in the box.
                            int barHeight = icons[6].getWidth() >> 1;

                            int barInset = barHeight << 2;
                            // The bar sits 7 px above the bottom of the box.
                            drawBar(graphics, (origin[0] + barInset), (origin[1] + boxHeight - 7 - barHeight), (boxWidth - (barInset << 1)), (barHeight), progressTotal, progressValue);

                            break;
                    }

                    break;

                case 26:
                    switch (subState) {

                        case 1:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, panelPos[0][0], panelPos[0][1], (byte) 0);
                            drawTextMenu(panelPos[1], panelSize[1], -1);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                case 27:
                    switch (subState) {

                        case 1:
                            swapAnimatedTiles();
                            backdrop.paint(graphics);
                            drawPanel(panelPos[0], panelSize[0], false, false, false, true);

                            textFont.drawText(graphics, lines[0], panelPos[1][0], panelPos[1][1], panelSize[1][0], panelSize[1][1], 0, lines[0].length(), false, 0);
                            drawBanner((short) 217, 2);

                            break;

                        case 2:
                            swapAnimatedTiles();
                            backdrop.paint(graphics);
                            drawPanel(panelPos[0], panelSize[0], false, false, false, true);

                            textFont.drawText(graphics, lines[1], panelPos[2][0], panelPos[2][1], panelSize[2][0], panelSize[2][1], 0, lines[1].length(), false, 0);

                            textFont.drawText(graphics, lines[2], panelPos[3][0], panelPos[3][1], panelSize[3][0], panelSize[3][1], 0, lines[2].length(), false, 0);

                            textFont.drawText(graphics, lines[3], panelPos[4][0], panelPos[4][1], panelSize[4][0], panelSize[4][1], 0, lines[3].length(), false, 0);

                            Sprite arrowIcon = icons[1];

                            if (pageIndex == 0) {

                                arrowIcon.paint(graphics, (panelPos[3][0] - 8), (panelPos[3][1] + panelSize[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (panelPos[3][0] + panelSize[3][0] + 8), (panelPos[3][1] + panelSize[5][1]), (byte) 0);
                            } else {
                                arrowIcon.paint(graphics, (panelPos[4][0] - 8), (panelPos[4][1] + panelSize[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (panelPos[4][0] + panelSize[4][0] + 8), (panelPos[4][1] + panelSize[5][1]), (byte) 0);
                            }

                            break;
                    }

                    break;

                case 28:

                    switch (subState) {

                        case 1:
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            centerOn(80, 7);

                            if (lines != null) {
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i] != null) {
                                        centerOn(textFont.charWidth * lines[i].length(), textFont.lineHeight);
                                        textFont.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineSpacing)), (textFont.charWidth * lines[i].length()), textFont.lineHeight, 0, lines[i].length(), false, 0);
                                    }
                                }
                            }

                            drawBanner((short) 219, 2);

                            break;

                        case 2:
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            centerOn(80, 7);

                            if (lines != null) {
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i] != null) {
                                        centerOn(textFont.charWidth * lines[i].length(), textFont.lineHeight);
                                        textFont.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineSpacing)), (textFont.charWidth * lines[i].length()), textFont.lineHeight, 0, lines[i].length(), false, 0);
                                    }
                                }
                            }

                            drawBanner((short) 219, 2);

                            break;

                        case 3:
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            centerOn(80, 7);

                            if (lines != null) {
                                int i;
                                for (i = 0; i < lines.length; i++) {
                                    if (lines[i] != null) {
                                        centerOn(textFont.charWidth * lines[i].length(), textFont.lineHeight);
                                        textFont.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineSpacing)), (textFont.charWidth * lines[i].length()), textFont.lineHeight, 0, lines[i].length(), false, 0);
                                    }
                                }

                                // The picture goes on the row below the last line
                                int pictureY = origin[1] - 15 + (i++ * lineSpacing);

                                // pageIndex here selects which action icon is shown, not a
                                // page.
                                Sprite actionIcon = getActionIcon(pageIndex);

                                centerOn(actionIcon.getWidth(), actionIcon.getHeight());

                                origin[1] += (actionIcon.getHeight() >> 1);

                                actionIcon.paint(graphics, origin[0], pictureY, (byte) 0);
                            }

                            drawBanner((short) 219, 2);

                            break;
                    }

                    break;

                case 29:
                    switch (subState) {

                        case 1:
                            renderScrollingText(29, 2);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

	// Advances each running animation to its next frame once the current frame's delay has passed.
	private void updateAnimations() {
		int index = animations.count;

		// Counts down from the last entry, so an empty list does nothing.
		while (--index >= 0) {
			Unit animObject = (Unit) animations.items[index];
			long millis = System.currentTimeMillis();
			// A frame advances only once its per-action, per-direction delay has elapsed since the
			// last change.
			if (animObject.lastTick + animObject.sprite.frameDelays[animObject.animGroup][animObject.animDir] <= millis) {
				animObject.lastTick = millis;
				// After the last frame of the current action and direction the index wraps to
				// zero, so animations loop.
				if (animObject.frame < animObject.sprite.frameCounts[animObject.animGroup][animObject.animDir] - 1) {
					animObject.frame++;
				} else {
					animObject.frame = 0;
				}
			}
		}
	}

	private final void drawStats(Graphics g) {
		drawUnitPortrait();
		// The stats panel top sits 24 pixels plus one text line and one pixel above the bottom of
		// the screen.
		this.scratchY = this.display.getHeight() - 24 - this.font.lineHeight - 1;
		g.setColor(3355494);
		g.fillRect(this.scratchX, this.scratchY, this.display.getWidth(),
				this.display.getHeight());
		g.setColor(16764006);
		g.drawLine(this.scratchX, this.scratchY, this.display.getWidth(),
				this.scratchY);
		// The pre-increment draws a second border line one pixel below the first, giving a
		// two-pixel rule.
		g.drawLine(this.scratchX, ++this.scratchY, this.display.getWidth(),
				this.scratchY);
		this.scratchY += 1;
		this.scratchX += 2;
		this.textBuffer = new StringBuffer();
		this.resources.loadText(this.activeUnit.stats[27], true, this.textBuffer);
		this.font.drawText(g, this.textBuffer, this.scratchX, this.scratchY,
				this.font.charWidth * this.textBuffer.length(), this.font.lineHeight, 0,
				this.textBuffer.length(), false, 0);
		// Bars stack upward from the bottom, each 5 pixels tall with a 2-pixel gap.
		this.scratchY = (this.display.getHeight() - 5 - 2);
		// This bar is drawn only when its maximum is positive.
		if (this.activeUnit.stats[25] > 0) {
			drawBar(this.scratchX, this.scratchY, this.display.getWidth()
					- this.scratchX - 2, 5, this.activeUnit.stats[21],
					this.activeUnit.stats[25], 39372, false);
			this.textBuffer = new StringBuffer(String
					.valueOf(this.activeUnit.stats[21]));
			g.setColor(52224);
			// The value text is right-aligned so it ends two pixels before the right screen edge.
			this.font.drawText(g, this.textBuffer, this.scratchX
					+ this.display.getWidth() - this.scratchX - 2
					- this.font.charWidth * this.textBuffer.length(),
					this.scratchY, this.font.charWidth * this.textBuffer.length(),
					this.font.lineHeight, 0, this.textBuffer.length(), false, 0);
		}
		this.scratchY = (this.scratchY - 5 - 2);
		drawBar(this.scratchX, this.scratchY, this.display.getWidth()
				- this.scratchX - 2, 5, this.activeUnit.stats[16],
				this.activeUnit.stats[24], 13369344, false);
		this.textBuffer = new StringBuffer(String.valueOf(this.activeUnit.stats[16]));
		g.setColor(52224);
		this.font.drawText(g, this.textBuffer, this.scratchX + this.display.getWidth()
				- this.scratchX - 2 - this.font.charWidth
				* this.textBuffer.length(), this.scratchY,
				this.font.charWidth * this.textBuffer.length(), this.font.lineHeight, 0,
				this.textBuffer.length(), false, 0);

		this.scratchY = (this.scratchY - 5 - 2);
		// This bar's maximum is fixed at 24 rather than taken from the active unit's stats.
		drawBar(this.scratchX, this.scratchY, this.display.getWidth()
				- this.scratchX - 2, 5, this.activeUnit.stats[0], 24,
				52224, true);
		this.textBuffer = new StringBuffer(String.valueOf(this.activeUnit.stats[0]));
		g.setColor(52224);
		this.font.drawText(g, this.textBuffer, this.scratchX + this.display.getWidth()
				- this.scratchX - 2 - this.font.charWidth
				* this.textBuffer.length(), this.scratchY,
				this.font.charWidth * this.textBuffer.length(), this.font.lineHeight, 0,
				this.textBuffer.length(), false, 0);
	}

	// Outlines each route cell as a diamond; cells out of the active unit's reach are drawn at half brightness.
	private final void drawMarkers() {
		if (this.movePath != null) {
			// Distances are computed once per call and indexed in the same order as movePath.
			short[] stepCosts = computeStepCosts(this.movePath, this.activeUnit);
			short tileHalfWidth = this.terrainLayer.tileWidth;
			short tileHalfHeight = this.terrainLayer.tileHeight;
			short originX = (short) this.terrainLayer.viewOrigin[0];
			short originY = (short) this.terrainLayer.viewOrigin[1];
			short unitAp = this.activeUnit.stats[0];
			short red = this.baseColor[0];
			short green = this.baseColor[1];
			short blue = this.baseColor[2];
			int cellCount = this.movePath.length;
			// Only cells from the active unit's waypoint onward are drawn, walking backward from the
			// last cell.
			for (int index = cellCount; --index >= this.activeUnit.waypoint;) {
				if (stepCosts[index] <= unitAp) {
					this.graphics.setColor(red, green, blue);
				} else {
					// Cells beyond the active unit's range are also filled at half of each color channel,
					// shifted right by one.
					drawMarker(this.graphics, this.movePath[index][0],
							this.movePath[index][1],
							(short) (this.baseColor[0] >> 1),
							(short) (this.baseColor[1] >> 1),
							(short) (this.baseColor[2] >> 1));
					this.graphics.setColor(red >> 1, green >> 1, blue >> 1);
				}
				int[] screenPos = this.terrainLayer.toScreen(this.movePath[index][0],
						this.movePath[index][1], originX, originY);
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

	private final void drawContinueBanner() {
		drawBanner((short) 219, 1);
	}

	// Slides the side icons in (state 1) or out (state 2) and marks them settled (state 3) on arrival.
	private final void slideEffectIcons() {
		short margin = 2;
		int top = this.bannerHeight + margin + margin;
		int hiddenX = -getActionIcon(1).getWidth();
		// Each icon starts hiddenX, its own width left of the screen edge, so a fully hidden icon
		// leaves no visible column.
		int shownX = margin;
		short[] keys = this.leftIconPositions.order;
		int count = this.leftIconPositions.count;

		while (--count >= 0) {
			short key = keys[count];
			Sprite cell = getActionIcon(key);
			this.scratchY = this.leftIconSpeeds.getChildren(key)[0];
			short position = this.leftIconPositions.getChildren(key)[0];
			short speed = this.leftIconSpeeds.getChildren(key)[0];
			short state = this.leftIconStates.getChildren(key)[0];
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
			getActionIcon(key).paint(this.graphics, position, count
					* (cell.getHeight() + 2) + top, (byte) 0);
			// The position and state are re-stored after removing the old entry, so each key keeps
			// a single value per layer.
			this.leftIconPositions.remove(key);
			this.leftIconPositions.put(key, position);
			this.leftIconStates.remove(key);
			this.leftIconStates.put(key, state);
		}
		// The right column rests its icon width plus margin in from the right edge and hides one
		// icon width beyond it.
		int shownRightX = this.display.getWidth()
				- getActionIcon(1).getWidth() - shownX;
		int hiddenRightX = this.display.getWidth() + getActionIcon(1).getWidth();
		short[] rightKeys = this.rightIconPositions.order;
		int rightCount = this.rightIconPositions.count;

		while (--rightCount >= 0) {
			short key = rightKeys[rightCount];
			Sprite cell = getActionIcon(key);
			// Right-side velocities are stored with the opposite sign and negated here, so a
			// positive stored speed moves the icon left while sliding in.
			this.scratchY = (-this.rightIconSpeeds.getChildren(key)[0]);
			short position = this.rightIconPositions.getChildren(key)[0];
			short speed = (short) (-this.rightIconSpeeds.getChildren(key)[0]);
			short state = this.rightIconStates.getChildren(key)[0];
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
			getActionIcon(key).paint(this.graphics, position, rightCount
					* (cell.getHeight() + 2) + top, (byte) 0);
			this.rightIconPositions.remove(key);
			this.rightIconPositions.put(key, position);
			this.rightIconStates.remove(key);
			this.rightIconStates.put(key, state);
		}
	}

	public void setHeldKey(int key) {
		this.heldKey = key;
	}


   /**
    * Dispatches a key press according to the current screen state and sub-state.
    */
   public void handleKey (int key) {
      // heldKey is cleared on every key press. BaseCanvas sets it again through setHeldKey
      // once this method returns, and keeps it while the key is held.
      heldKey = 0;
      switch (state) {
         case 1:
            switch (key) {
               default:
                  if (subState == 6) {
                     // Counts down from the last index, so every sprite is released, nulls are
                     // skipped, and the array is then dropped before the state changes.
                     int i = sprites.length;
                     while (--i >= 0) {
                        if (sprites[i] != null) sprites[i].release();
                     }
                     sprites = null;
                     changeState(2);
                  }
            }
            break;
         case 2:
            // When soundSetting is 0 and the track is not playing, it is restarted on every key
            // press in this menu.
            if ((soundSetting == 0) && (music.getState() != Player.STARTED)) {
               playMusic(10);
            }
            switch (key) {
               case 6:
                  // Both directions wrap, so with 4 menu items, pressing key 6 on item 3 goes to 0
                  // and pressing key 4 on item 0 goes to 3.
                  if (subState < (menuItems.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (menuItems.length - 1);
                  break;

               case 5:
                  // Column 1 of each menu row holds the state to switch to. An empty menuItems
                  // would fail here.
                  short targetState = menuItems[subState][1];
                  switch (targetState) {
                     default:
                        changeState(targetState);
                  }
            }
            break;
         case 3:
            switch (key) {
               case 6:
                  if (subState < (lines.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (lines.length - 1);
                  break;

               case 5:
                  switch (subState) {
                     default:
                        // The target state comes from column 1 of the row selected in
                        // GameData.gameTypeMenu. It is indexed by subState, which wraps over
                        // lines.length, so the two arrays need at least the same row count.
                        changeState(GameData.gameTypeMenu[subState][1]);
                  }
            }
            break;
         case 4:
            switch (key) {
               case 6:
                  if (subState < (GameData.optionsMenu.length - 1)) {
                     subState++;
                  } else
                     subState = 0;
                  break;

               case 4:
                  if (subState > 0) {
                     subState -= 1;
                  } else
                     subState = (GameData.optionsMenu.length - 1);
                  break;

               case 5:
                  // Change state first, then apply the sound setting. This way the music load or
                  // stop reflects the soundSetting value chosen on this screen.
                  changeState(GameData.optionsMenu[subState][1]);
                  if (soundSetting == 0) { 
                     loadMusic("/sound.mid", "audio/midi");
                  } else {
                     // The player is stopped only if it exists and is STARTED. Any exception from
                     // stop is printed and ignored, so leaving the screen never fails.
                     if ((music != null) && (music.getState() == Player.STARTED)) {
                        try {
                           music.stop();
                        } catch (Exception e) {
                           e.printStackTrace();
                        }
                     }
                  }

                  // Settings are saved on every confirm, including the music choice that was just
                  // applied.
                  saveSettings();
                  break;

               // Keys 2 and 8 act the same. On row 0 they flip difficulty between 0 and 1, and on
               // row 1 they flip soundSetting. Other rows ignore them.
               case 2:
               case 8:
                  switch (subState) {
                     case 0:
                        if (difficulty == 0) {
                           difficulty = 1;
                        } else
                           difficulty = 0;
                        break;
                     case 1:
                        if (soundSetting == 0) {
                           soundSetting = 1;
                        } else
                           soundSetting = 0;
                        break;
                  }
                  break;
            }
            break;
         case 5:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        } else
                           currentLine = panelPos[1][1];
                        break;
                     case 6:
                        if (currentLine < panelPos[1][1]) {
                           currentLine++;
                        } else
                           currentLine = 0;
                        break;
                     case 5:
                        setState(5, 2, false);
                        break;
                  }
                  break;
               case 2:
                  break;
            }
            break;
         case 6:
            switch (key) {
               case 5:
                  changeState(2);
                  break;
            }
            break;
         case 7:
            switch (key) {
               case 5:
                  changeState(2);
                  break;
            }
            break;
         case 8:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  switch (key) {
                     case 2:
                        // A two-page toggle. Key 2 selects page 0 and key 8 selects page 1, and
                        // neither wraps.
                        if (pageIndex == 1) {
                           pageIndex = 0;
                        }
                        break;
                     case 8:
                        if (pageIndex == 0) {
                           pageIndex = 1;
                        }
                        break;
                     case 5:
                        // On page 0, confirm moves on to step 2. On page 1, it goes back to state
                        // 2.
                        if (pageIndex == 0) {
                           setState(8, 2, false);
                        } else
                           changeState(2);
                        break;
                  }
                  break;
               case 2:
                  break;
            }
            break;
         case 9:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  break;
               case 2:
                  switch (key) {
                     case 2:
                        // cursorIndex wraps over the options of textPages[0] (state 9/0).
                        if (cursorIndex > 0) {
                           cursorIndex -= 1;
                        } else
                           cursorIndex = (short) (textPages[0].length - 1);
                        break;
                     case 8:
                        if (cursorIndex < (textPages[0].length - 1)) {
                           cursorIndex++;
                        } else
                           cursorIndex = 0;
                        break;
                     case 5:
                        setState(9, 1, false);
                        break;
                     default:
                        break;
                  }
                  break;
            }
            break;

         case 11:
            switch (key) {
               case 5:
                  loadRecords();
                  changeState(2);
                  break;
            }
            break;
         case 12:
            switch (subState) {
               case 0:
                  break;
               case 1:
                  break;
            }
            break;
         case 15:
            switch (subState) {
               case 1:
                  // A candidate cursor position. Arrow keys change only this copy. Key 5 acts on
                  // cursorPos, so it uses the last position committed through moveCursorTo, not this
                  // one.
                  short[] candidate = new short[2];
               candidate[0] = cursorPos[0];
               candidate[1] = cursorPos[1];
               switch (key) {
                  case 0:
                     setState(23, 1, true);
                     break;
                  case 2:
                     // Movement needs isPlayerUnitReady. If that fails, the candidate matches the current
                     // position and the refresh below simply redraws it.
                     if (isPlayerUnitReady()) candidate[1] -= 1;
                  break;
                  case 8:
                     if (isPlayerUnitReady()) candidate[1]++;
                  break;
                  case 4:
                     if (isPlayerUnitReady()) candidate[0] -= 1;
                  break;
                  case 6:
                     if (isPlayerUnitReady()) candidate[0]++;
                  break;
                  case 5:
                     skillCheck = 1;
                     if (isPlayerUnitReady()) {
                        // tiles is indexed [y][x]. A flag of 1 blocks targeting at the cursor
                        // even when it is in range.
                        if ((isWithinReach(activeUnit.pos, cursorPos))
                              && (terrainLayer.tiles[cursorPos[1]][cursorPos[0]] != 1)) {
                           menuLabels = new Vector();
                           menuValues = new Vector();
                           itemData = new TileGraph();
                           // The target type decides the branch. Types 2, 4 and 1 look for usable
                           // skills in active unit slots 29, 30 and 31, and each call can add an entry to
                           // menuLabels and menuValues.
                           byte targetType = classifyAt((byte) candidate[0], (byte) candidate[1]);
                           switch (targetType) {
                              case 2:
                                 addSkillOption(candidate, 29, targetType);
                                 addSkillOption(candidate, 30, targetType);
                                 addSkillOption(candidate, 31, targetType);
                                 // If no skill applies, the action menu is skipped and the game
                                 // goes straight to step 6. A move grid is built only when
                                 // stats[10] is 1 or 3.
                                 if (menuLabels.isEmpty()) {
                                    if ((activeUnit.stats[10] == 3) || (activeUnit.stats[10] == 1)) movePath = computePath(activeUnit,
                                          cursorPos, 2);
                                    attackTarget = (Unit) unitLayer.cellAt((byte) cursorPos[0], (byte) cursorPos[1])[1];
                                    subState = 6;
                                 } else {
                                    // Text 5 is placed at the top of the menu with value -1. In
                                    // state 20, choosing -1 means the plain action rather than a
                                    // skill, and both vectors stay aligned at index 0.
                                    StringBuffer label = new StringBuffer();
                                    resources.loadText((short) 5, false, label);
                                    menuLabels.insertElementAt(label, 0);
                                    menuValues.insertElementAt(new Integer(-1), 0);
                                    addCancelEntry();
                                    setState(20, 1, true);
                                 }
                                 break;
                              case 4:
                                 addSkillOption(candidate, 29, targetType);
                                 addSkillOption(candidate, 30, targetType);
                                 addSkillOption(candidate, 31, targetType);
                                 // Type 4 records the unit under the cursor before checking for
                                 // skills. Type 2 does this only when no skill applies.
                                 attackTarget = (Unit) unitLayer.cellAt((byte) cursorPos[0], (byte) cursorPos[1])[1];
                                 if (menuLabels.isEmpty()) {
                                    if ((activeUnit.stats[10] == 3) || (activeUnit.stats[10] == 1)) movePath = computePath(
                                          activeUnit, cursorPos, 2);
                                    else
                                       movePath = null;
                                    subState = 6;
                                 } else {
                                    StringBuffer label = new StringBuffer();
                                    resources.loadText((short) 5, false, label);
                                    menuLabels.insertElementAt(label, 0);
                                    menuValues.insertElementAt(new Integer(-1), 0);
                                    addCancelEntry();
                                    setState(20, 1, true);
                                 }
                                 break;
                              case 1:
                                 addSkillOption(candidate, 29, targetType);
                                 addSkillOption(candidate, 30, targetType);
                                 addSkillOption(candidate, 31, targetType);
                                 // Type 1 opens a menu only if a skill was found. Otherwise
                                 // confirm does nothing and the game stays in step 1.
                                 if (!menuLabels.isEmpty()) {
                                    addCancelEntry();
                                    setState(20, 1, true);
                                 }
                                 break;
                              default: 
                                 // When stats[0] is below stats[26], the action is refused and
                                 // step 5 is shown. A walkable cell is needed before a move grid
                                 // is built.
                                 if (activeUnit.stats[0] < activeUnit.stats[26]) {
                                    subState = 5;
                                 } else if (isWalkable(cursorPos[0], cursorPos[1])) {
                                    movePath = computePath(activeUnit, cursorPos, 1);
                                    subState = 2;
                                 }
                           }
                        } else if (isNear(activeUnit.pos, cursorPos)) {
                           if (isWalkable(cursorPos[0], cursorPos[1])) {
                              movePath = computePath(activeUnit, cursorPos, 1);
                              subState = 2;
                           }
                        }
                     }
                     break;
                  case 7:
                     setState(22, 1, true);
                     break;
                  case 9:
                     if (isPlayerUnitReady()) setState(15, 9, false);
                     break;
               }

               // Cursor feedback is refreshed only while still in step 1. Branches that changed
               // subState skip it.
               if (subState == 1) {
                  // Bounds use tiles.length for x and tiles[0].length for y, so the candidate can
                  // never index outside the map.
                  if ((candidate[0] >= 0) && (candidate[0] < terrainLayer.tiles.length) && (candidate[1] >= 0)
                        && (candidate[1] < terrainLayer.tiles[0].length)) {
                     // A cell that is unwalkable and holds no unit is drawn as not reachable.
                     if ((!isWalkable(candidate[0], candidate[1]))
                           && (unitLayer.cellAt((byte) candidate[0], (byte) candidate[1])[1] == null)) {
                        cursorPos[2] = 1;
                        // Not-reachable cells use the active unit colour at half intensity. Shifting
                        // right by 1 turns 200 into 100.
                        baseColor[0] = (short) (activeUnit.stats[14] >> 1);
                        baseColor[1] = (short) (activeUnit.stats[13] >> 1);
                        baseColor[2] = (short) (activeUnit.stats[12] >> 1);
                        setCursorMode(1);
                     } else if (isWithinReach(activeUnit.pos, candidate)) {
                        cursorPos[2] = 2;
                        baseColor[0] = activeUnit.stats[14];
                        baseColor[1] = activeUnit.stats[13];
                        baseColor[2] = activeUnit.stats[12];
                        setCursorMode(2);
                     } else if (isNear(activeUnit.pos, candidate)) {
                        cursorPos[2] = 3;
                        baseColor[0] = activeUnit.stats[14];
                        baseColor[1] = activeUnit.stats[13];
                        baseColor[2] = activeUnit.stats[12];
                        setCursorMode(3);
                     } else {
                        cursorPos[2] = 1;
                        baseColor[0] = (short) (activeUnit.stats[14] >> 1);
                        baseColor[1] = (short) (activeUnit.stats[13] >> 1);
                        baseColor[2] = (short) (activeUnit.stats[12] >> 1);
                        setCursorMode(1);
                     }
                     // The view scrolls so the candidate cell is visible, and then moveCursorTo
                     // commits it.
                     terrainLayer.scrollTo(candidate[0], candidate[1], 0, 0, display
                           .getWidth(), display.getHeight());
                     moveCursorTo(candidate);
                  }
               }
               break;
            case 2:
               switch (key) {
                  case 5:
                     // Step 2 confirms the move only if stats[0] still reaches stats[26]. Any
                     // other key cancels back to step 1.
                     if (activeUnit.stats[0] >= activeUnit.stats[26]) {
                        setActingUnit(firstUnitId);
                        subState = 3;
                     } else {
                        subState = 1;
                     }
                     break;
                  default:
                        subState = 1;
               }
               break;
            case 5:
               switch (key) {
                  case 9:
                     setState(15, 9, false);
                     break;
                  default:
                        subState = 1;
               }
               break;
            case 6:
               switch (key) {
                  case 5:
                     if (activeUnit.stats[0] >= activeUnit.stats[5]) {
                        setActingUnit(firstUnitId);
                        // state is set directly here, not through setState, so no setup for state
                        // 18 runs.
                        state = 18;
                        subState = 3;
                        break;
                     } else
                        subState = 1;
                     break;
                  default:
                        subState = 1;
               }
               break;
         }
         break;
         case 20:
            switch (key) {
               case 6:
               case 8:
                  if (currentLine < (menuLabels.size() - 1)) {
                     currentLine++;
                  } else
                     currentLine = 0;
                  break;

               case 4:
               case 2:
                  if (currentLine > 0) {
                     currentLine -= 1;
                  } else
                     currentLine = (menuLabels.size() - 1);
                  break;

               case 5:
                  // menuValues runs parallel to menuLabels. The index that was highlighted picks
                  // the action id.
                  Integer itemId = (Integer) menuValues.elementAt(currentLine);
                  // The return target, state 15 step 9, and resume state (15, 1) are set before
                  // dispatch so that every branch below can rely on them.
                  nextState = 15;
                  nextSubState = 9;
                  resumeState = 15;
                  resumeSubState = 1;
                  switch (itemId.intValue()) {
                     case -3:
                        setState(20, 3, false);
                        break;
                     case -1:
                        if ((activeUnit.stats[10] == 3) || (activeUnit.stats[10] == 1)) {
                           movePath = computePath(activeUnit, cursorPos, 2);
                        }
                        setState(15, 6, true);
                        break;
                     case 21:
                        // Each skill id is checked against the active unit slot it belongs to: 29, 30 or
                        // 31. The skill state opens only when the check returns 1, and
                        // skillCheck keeps the result for display.
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 21, true);
                        break;
                     case 23:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 23, true);
                        break;
                     case 1:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 1, true);
                        break;
                     case 2:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 2, true);
                        break;
                     case 3:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[31]);
                        if (skillCheck == 1) setState(21, 3, true);
                        break;
                     case 5:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 5, true);
                        break;
                     case 6:
                        // Skill 6 builds a range-2 grid before the check, so the grid is replaced
                        // even when the check fails.
                        movePath = computePath(activeUnit, cursorPos, 2);
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 6, true);
                        break;
                     case 7:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 7, true);
                        break;
                     case 8:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 8, true);
                        break;
                     case 9:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 9, true);
                        break;
                     case 10:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[31]);
                        if (skillCheck == 1) setState(21, 10, true);
                        break;
                     case 11:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 11, true);
                        break;
                     case 12:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 12, true);
                        break;
                     case 13:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 13, true);
                        break;
                     case 14:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 14, true);
                        break;
                     case 15:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 15, true);
                        break;
                     case 16:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[31]);
                        if (skillCheck == 1) setState(21, 16, true);
                        break;
                     case 17:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[29]);
                        if (skillCheck == 1) setState(21, 17, true);
                        break;
                     case 18:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[30]);
                        if (skillCheck == 1) setState(21, 18, true);
                        break;
                     case 19:
                        skillCheck = canUseSkill(activeUnit, activeUnit.stats[31]);
                        if (skillCheck == 1) setState(21, 19, true);
                        break;
                  }
                  break;
               default:
                  setState(20, 3, false);
            }
            break;
         case 22:
            switch (subState) {
               case 3:
                  switch (key) {
                     case 2:
                        // infoSelection marks which of three rows is active. Exactly one entry is
                        // expected to be non-zero. Up and down skip row 1 or 2 when its infoActionIds
                        // entry (index 0 or 1) is null.
                        if (infoSelection[0] != 0) {
                           if (infoActionIds[1] != null) {
                              infoSelection[0] = 0;
                              infoSelection[2] = 1;
                           } else if (infoActionIds[0] != null) {
                              infoSelection[0] = 0;
                              infoSelection[1] = 1;
                           }
                        } else if (infoSelection[1] != 0) {
                           infoSelection[1] = 0;
                           infoSelection[0] = 1;
                        } else if (infoSelection[2] != 0) {
                           if (infoActionIds[0] != null) {
                              infoSelection[2] = 0;
                              infoSelection[1] = 1;
                           } else {
                              infoSelection[2] = 0;
                              infoSelection[0] = 1;
                           }
                        }
                        break;
                     case 8:
                        if (infoSelection[0] != 0) {
                           if (infoActionIds[0] != null) {
                              infoSelection[0] = 0;
                              infoSelection[1] = 1;
                           } else if (infoActionIds[1] != null) {
                              infoSelection[0] = 0;
                              infoSelection[2] = 1;
                           }
                        } else if (infoSelection[1] != 0) {
                           if (infoActionIds[1] != null) {
                              infoSelection[1] = 0;
                              infoSelection[2] = 1;
                           } else {
                              infoSelection[1] = 0;
                              infoSelection[0] = 1;
                           }
                        } else if (infoSelection[2] != 0) {
                           infoSelection[2] = 0;
                           infoSelection[0] = 1;
                        }
                        break;
                     case 4:
                        // Row 1 cycles through the values 1 to 3. Row 2 moves within 1 to 3 and,
                        // at the edge, scrolls pageIndex, which stays between 0 and sprites.length
                        // minus 3.
                        if (infoSelection[1] != 0) {
                           infoSelection[1]--;
                           if (infoSelection[1] < 1) {
                              infoSelection[1] = 3;
                           }
                        } else if (infoSelection[2] != 0) {
                           if (infoSelection[2] > 1) {
                              infoSelection[2]--;
                           } else if (pageIndex > 0) {
                              pageIndex--;
                           }
                        }
                        break;
                     case 6:
                        if (infoSelection[1] != 0) {
                           infoSelection[1]++;
                           if (infoSelection[1] > 3) {
                              infoSelection[1] = 1;
                           }
                        } else if (infoSelection[2] != 0) {
                           if (infoSelection[2] < 3) {
                              infoSelection[2]++;
                           } else if (pageIndex < (sprites.length - 3)) {
                              pageIndex++;
                           }
                        }
                        break;
                     case 5:
                        // Row 0 opens step 8. Rows 1 and 2 both open step 10.
                        if (infoSelection[0] != 0) {
                           setState(state, 8, false);
                        } else if (infoSelection[1] != 0) {
                           setState(state, 10, false);
                        } else if (infoSelection[2] != 0) {
                           setState(state, 10, false);
                        }
                        break;
                     case 0:
                        setState(22, 2, false);
                        break;
                  }
                  break;
               case 4:
                  switch (key) {
                     case 4:
                        // These lists clamp at both ends instead of wrapping.
                        if (currentLine > 0) {
                           currentLine -= 1;
                        }
                        break;
                     case 6:
                        if (currentLine < (textPages.length - 1)) {
                           currentLine++;
                        }
                        break;
                     case 0:
                        setState(state, 3, false);
                        break;
                  }

                  break;
               case 5:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        }
                        break;
                     case 6:
                        if (currentLine < (textPages.length - 1)) {
                           currentLine++;
                        }
                        break;
                     case 0:
                        setState(state, 3, false);
                        break;
                  }
                  break;
            }
            break;
         case 23:
            switch (subState) {
               case 3:
                  switch (key) {
                     case 6:
                        if (currentLine < (lines.length - 1)) {
                           currentLine++;
                        } else
                           currentLine = 0;
                        break;
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                        } else
                           currentLine = (lines.length - 1);
                        break;
                     case 5:
                        switch (currentLine) {
                           case 0:
                              setState(state, 2, false);
                              break;
                           case 1:
                              setState(15, 9, false);
                              break;
                           case 2:
                              setState(5, 0, false);
                              break;
                           case 3:
                              setState(24, 2, false);
                              break;
                        }
                        break;
                     default:
                        // Any key not handled here restores the savedState and savedSubState screen.
                        setState(savedState, savedSubState, false);
                  }
                  break;
            }
            break;
         case 24:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        lines = null;
                        setState(24, 4, false);
                        break;
                  }
                  break;
            }
            break;
         case 26:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 4:
                        if (currentLine > 0) {
                           currentLine -= 1;
                           // The time is recorded so that a confirm arriving right after
                           // scrolling can be held back.
                           stateTimer = System.currentTimeMillis();
                        }
                        break;
                     case 6:
                        if (currentLine < (textPages.length - 1)) {
                           currentLine++;
                           stateTimer = System.currentTimeMillis();
                        }
                        break;
                     case 5:
                        // Confirm is accepted only when more than 750 ms have passed since the
                        // last scroll. A scroll at time 1000 blocks confirms until after 1750.
                        if ((stateTimer + 750) < System.currentTimeMillis()) {
                           setState(26, 2, false);
                        }
                        break;
                  }
                  break;
            }
            break;
         case 27:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // gameMode 1 continues to state 27 step 2, gameMode 2 to state 24 step 2, and any
                        // other value ignores the key.
                        switch (gameMode) {
                           case 1:
                              setState(27, 2, false);
                              break;
                           case 2:
                              setState(24, 2, false);
                              break;
                        }
                        break;
                  }
                  break;
               case 2:
                  switch (key) {
                     case 2:
                        if (pageIndex == 1) {
                           pageIndex = 0;
                        }
                        break;
                     case 8:
                        if (pageIndex == 0) {
                           pageIndex = 1;
                        }
                        break;
                     case 5:
                        if (pageIndex == 0) {
                           setState(24, 3, false);
                        } else
                           setState(24, 2, false);
                        break;
                  }
                  break;
            }
            break;
         case 28:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // Each confirm shows the next text block and sets stateTimer 2500 ms
                        // ahead, so the new page has a deadline 2.5 s away.
                        lines = textPages[1];
                        stateTimer = System.currentTimeMillis() + 2500;
                  setState(28, 2, false);
                        break;
                  }
                  break;
               case 2:
                  switch (key) {
                     case 5:
                        lines = textPages[2];
                        stateTimer = System.currentTimeMillis() + 2500;
                  setState(28, 3, false);
                        break;
                  }
                  break;
               case 3:
                  switch (key) {
                     case 5:
                        setState(28, 4, false);
                        break;
                  }
                  break;
            }
            break;
         case 29:
            switch (subState) {
               case 1:
                  switch (key) {
                     case 5:
                        // On the way out, music is stopped only when soundSetting is 0 and it is
                        // playing. Failures are printed and ignored.
                        if ((soundSetting == 0) && (music.getState() == Player.STARTED)) {
                           try {
                              music.stop();
                           } catch (Exception e) {
                              e.printStackTrace();
                           }
                        }
                        setState(29, 2, false);
                        break;
                  }
                  break;
            }
            break;
      }
   }

	/**
	 * Side 1 selects the leftIconSpeeds, leftIconPositions and leftIconStates graphs and side 2 the rightIconSpeeds,
	 * rightIconPositions and rightIconStates graphs; each id already in the middle graph of the chosen set
	 * gets the slide state and the slide speed.
	 */
	private void slideIconColumn(short side, short slideState) {
		TileGraph speedMap = null;
		TileGraph positionMap = null;
		TileGraph stateMap = null;
		// -Switches over key

		// -Cases 1-2
		switch (side) {
		case 1:
			speedMap = this.leftIconSpeeds;
			positionMap = this.leftIconPositions;
			stateMap = this.leftIconStates;
			break;
		case 2:
			speedMap = this.rightIconSpeeds;
			positionMap = this.rightIconPositions;
			stateMap = this.rightIconStates;
			break;
		}
		// -End switch

		// -Ensure we have IDs
		if (positionMap.count > 0) {
			// The slide speed is a quarter of the action icon's width, so a width of 32 gives 8.
			short slideSpeed = (short) (this.getActionIcon(1).getWidth() >> 2);

			// -Exhaust all IDs
			short keys[] = positionMap.order;
			// Only ids already present in the middle graph are touched, and each is removed before
			// being put so it ends up with exactly the new value instead of gaining a second one.
			for (int j = positionMap.count; --j >= 0;) {
				// -Resets and updates this TileGraph at our ID index
				stateMap.remove(keys[j]);
				stateMap.put(keys[j], slideState);

				// -Resets and updates the other TileGraph with the slide speed
				speedMap.remove(keys[j]);
				speedMap.put(keys[j], slideSpeed);
			}
			// -End loop
		}
	}

	/**
	 * Stores the start x, the slide speed and slide state 1 for one effect icon in the column
	 * chosen by side, using the same two sets as slideIconColumn.
	 */
	private void slideInIcon(short effectType, short side) {
		TileGraph speedMap = null;
		TileGraph positionMap = null;
		TileGraph stateMap = null;

		int startX = this.getActionIcon(1).getWidth();

		short slideSpeed = (short) (startX >> 2);

		// -Switches over the state value
		switch ((side)) {
		case 1:
			speedMap = this.leftIconSpeeds;
			positionMap = this.leftIconPositions;
			stateMap = this.leftIconStates;
			// State 1 stores the size negated, so a size of 32 stores -32.
			startX *= -1;
			break;

		case 2:
			speedMap = this.rightIconSpeeds;
			positionMap = this.rightIconPositions;
			stateMap = this.rightIconStates;
			// Side 2 stores the width shifted by the screen width, so a width of 32 on a 240 pixel
			// screen stores 272.
			startX += display.getWidth();
			break;
		}
		// -End switch

		// -Updates this TileGraph at our id index
		positionMap.put(effectType, (short) startX);

		// -Updates this TileGraph at our id index with the slide speed
		speedMap.put(effectType, slideSpeed);

		// -Updates this TileGraph at our id index
		stateMap.put(effectType, (short) 1);
		// -End of function

	}

	private final void addSkillOption(short[] target, int skillSlot, int targetType) {
		// -Selection on menuLabels
		if (this.activeUnit.stats[skillSlot] >= 0) {
			short itemId = this.activeUnit.stats[skillSlot];
			StringBuffer label = new StringBuffer();

			if (itemId > 0) {
				// Comparing against this count later shows whether any case below appended an
				// entry.
				int beforeSize = this.menuValues.size();

				this.resources.loadText(GameData.actionTable[itemId][1], // -Name ID
							false,
							label);

				switch (targetType) {
				case 1:
					if (this.activeUnit.pos[0] == target[0]
							&& this.activeUnit.pos[1] == target[1]
							&& GameData.actionTable[itemId][0] == 3) {
						// -Only offered on the tile the unit stands on
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}

					// -A skill for any ally adds its name to our menuLabels and
					// -its value to our menuValues
					if (GameData.actionTable[itemId][0] == 1) {
						// -Adds the item name to our menuLabels
						this.menuLabels.addElement(label);

						// -Adds the item ID to our menuValues
						this.menuValues.addElement(new Integer(itemId));
					}
					// -End name check
					if ((this.activeUnit.pos[0] == target[0]
							&& this.activeUnit.pos[1] == target[1])
							|| (GameData.actionTable[itemId][0] != 5)) {
						// A type 5 item is offered only when the object is off the active unit's tile.
						break;
					}

					this.menuLabels.addElement(label);
					this.menuValues.addElement(new Integer(itemId));
					break;
				// -End comparison to our position

				case 2:
					if (GameData.actionTable[itemId][0] == 2) {
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}
					break;

				case 4:
					if (GameData.actionTable[itemId][0] == 2) {
						this.menuLabels.addElement(label);
						this.menuValues.addElement(new Integer(itemId));
					}
					break;

				case 8:
					switch ((short) ((Effect) this.unitLayer.cellAt((byte) (target)[0], (byte) (target)[1])[0]).type) {
					case 193:
						if (this.activeUnit.stats[11] == 7) {
							itemId = this.activeUnit.stats[31];
							if (itemId > 0) {
								label = new StringBuffer();
								// Here the id goes in before its label, but both vectors still
								// grow by one entry together.
								this.menuValues.addElement(new Integer(itemId));

								this.resources.loadText(GameData.actionTable[itemId][1], // -Name ID
										false,
										label);

								this.menuLabels.addElement(label);

								this.addCancelEntry();
								this.setState(20,
										1,
										true);
							}
						}
						break;
					}
					// -End special type check
					break;
				// -End specific skill

				}
				// -End skill type switch

				// -If the sizes of our menuValues vectors differ then we
				// -assume a brand new entry was added
				if (beforeSize < this.menuValues.size()) {
					// -Stores our new item data
					short skillInfo[] = new short[3];

					short slot = this.unitKeys
							.getChildren(this.activeUnit
									.getId())[0];
					short castSlots[] = this.actionCasters.keysWithValue(slot);
					if (castSlots != null) {
						// The loop runs from the last index down, so when several targets match,
						// the lowest index sets the range.
						for (int i = castSlots.length; --i >= 0;) {
							slot = castSlots
									[i];

							if ((this.actionTypes.getChildren(slot))[0] == itemId
									&& (this.actionDurations.getChildren(slot))[0] > 0) {
								skillInfo[0] = this.actionDurations
										.getChildren(slot)[0];
							}
						}
					}

					// -The AP and MP cost, or the shortfall when negative
					skillInfo[1] = (short) ((this.activeUnit.stats[0]) - GameData.actionTable[itemId][4]);
					if (skillInfo[1] >= 0) {
						skillInfo[1] = GameData.actionTable[itemId][4];

					}
					skillInfo[2] = (short) ((this.activeUnit.stats[21]) - GameData.actionTable[itemId][5]);
					if (skillInfo[2] >= 0) {
						skillInfo[2] = GameData.actionTable[itemId][5];
					}

					// -Stores our item ranges
					this.itemData.putShorts(itemId,
							skillInfo);
				}
				// -End new entry
			}
			// -End item id check
		}
	}

	/**
	 * Records the unit that has started to act; onUnitHover runs only when that unit changes.
	 */
	private final void setActingUnit(short unitId) {
		if (this.actingUnitId != unitId) {
			onUnitHover(this.activeUnit);
		}
		// -End check against the acting unit

		this.actingUnitId = unitId;
	}

	private final void moveCursorTo(short[] cell) {
		try {
			// The map cursor is taken off overlayLayer before its coordinates change and added
			// back afterwards, so the layer files it under its new tile.

			this.overlayLayer.removeById(this.mapCursor.getId());
			this.cursorPos[0] = cell[0];
			this.cursorPos[1] = cell[1];

			this.mapCursor.pos[0] = cell[0];
			this.mapCursor.pos[1] = cell[1];

			this.overlayLayer.addObject(this.mapCursor, true);
		} catch (Exception e) {
			e.printStackTrace();
		}

		short id = this.getUnitIdAt(
				(byte) this.cursorPos[0],
				(byte) this.cursorPos[1]);
		if (id >= 0) {
			// Tapping the active unit's own selected piece, or empty ground, refreshes the second set of
			// graphs; any other unit resets the phase lists.
			if (id == this.unitKeys
					.getChildren(this.activeUnit
							.getId())[0]) {
				this.slideIconColumn((short) 2, (short) 2);

			} else {
				this.refreshEffectIcons((short) 2);

			}
		} else {
			this.slideIconColumn((short) 2, (short) 2);
		}
		// -End user hit test
	}

	/**
	 * Ids 1, 2 and 3 map to modes 1, 0 and 2; any other id keeps the mode but still restarts the
	 * animation and the timer.
	 */
	private final void setCursorMode(int kind) {
		// -Switches over id
		switch (kind) {
		case 1:
			this.mapCursor.mode = 1;
			break;

		case 2:
			this.mapCursor.mode = 0;
			break;

		case 3:
			this.mapCursor.mode = 2;
			break;
		}
		// -End switch

		this.mapCursor.frame = 0;

		// -Remembers when the mode was set
		this.mapCursor.lastTick = System.currentTimeMillis();
	}

    public void run() {
        while (running) {
            // Cleared each pass. Effect and unit handlers set it to block the next sub-state.
            this.scriptInterrupted = false;
            switch (this.state) {
                case 5:
                    switch (subState) {
                        case 0: {
                            resources.loadText((short) 22, true, textBuffer);
                            splitLines(textBuffer.toString());
                            panelPos = new int[2][];
                            panelPos[0] = new int[]{boxWidth, boxHeight};
                            panelPos[1] = new int[2];
                            // Number of text lines that fit in the box height.
                            panelPos[1][0] = panelPos[0][1] / lineSpacing;
                            panelPos[1][1] = lines.length / panelPos[1][0];
                            int linesPerPage = panelPos[1][0] - 1;
                            int pages = lines.length / linesPerPage;
                            // Pages needed to hold every line at linesPerPage per page, rounded up,
                            // with at least one page. For example, boxHeight 120 and lineSpacing 12
                            // give 10 lines per box and 9 per page; 20 lines give 20 / 9 = 2 pages,
                            // and 20 % 9 != 0 adds one more, so 3.
                            if (pages == 0 || lines.length % linesPerPage != 0) {
                                ++pages;
                            }

                            textPages = new StringBuffer[pages][linesPerPage];
                            int page = 0;
                            int line = 0;

                            // Copies lines page by page, linesPerPage entries per page. When line
                            // reaches linesPerPage it wraps to the next page without copying, so each
                            // line is placed exactly once and the loop ends at lines.length.
                            while (page * linesPerPage + line < lines.length) {
                                if (line < linesPerPage) {
                                    textPages[page][line] = lines[page * linesPerPage + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            currentLine = 0;
                            setState(this.state, 1, false);
                            break;
                        }
                        case 2:
                            setState(savedState, savedSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 8:
                    switch (subState) {
                        case 0:
                            // Without a save record the menu is skipped and a new game starts.
                            if (hasSaveRecord()) {
                                lines = new StringBuffer[4];
                                lines[0] = new StringBuffer();
                                lines[1] = new StringBuffer();
                                lines[2] = new StringBuffer();
                                lines[3] = new StringBuffer();
                                resources.loadText((short) 209, true, lines[0]);
                                resources.loadText((short) 207, true, lines[1]);
                                resources.loadText((short) 221, true, lines[2]);
                                resources.loadText((short) 215, true, lines[3]);
                                short textHeight = textFont.lineHeight;
                                short charWidth = textFont.charWidth;
                                panelPos = new int[5][];
                                panelSize = new int[6][];
                                int index = panelPos.length;

                                while (--index >= 0) {
                                    panelPos[index] = new int[2];
                                }

                                index = panelSize.length;

                                while (--index >= 0) {
                                    panelSize[index] = new int[2];
                                }

                                centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, boxWidth, boxHeight);
                                panelPos[0][0] = origin[0];
                                panelPos[0][1] = origin[1];
                                panelSize[0][0] = boxWidth;
                                panelSize[0][1] = boxHeight;
                                // scratchY is one eighth of the box height. Option rows below
                                // are centered at 5/8 and 6/8 down the box.
                                scratchY = boxHeight >> 3; // height/8
                                panelSize[1][0] = lines[0].length() * charWidth;
                                panelSize[1][1] = textHeight;
                                centerBox(panelPos[0], panelSize[0], panelSize[1][0], panelSize[1][1]);
                                panelPos[1][0] = origin[0];
                                panelPos[1][1] = origin[1];
                                panelSize[2][0] = lines[1].length() * charWidth;
                                panelSize[2][1] = textHeight;
                                // The second line is centered in the top half of the box.
                                centerBox(panelPos[0], new int[]{panelSize[0][0], panelSize[0][1] >> 1}, panelSize[2][0], panelSize[2][1]);
                                panelPos[2][0] = origin[0];
                                panelPos[2][1] = origin[1];
                                panelSize[3][0] = lines[2].length() * charWidth;
                                panelSize[3][1] = textHeight;
                                // Centered in a quarter-height band starting 5/8 of the way down.
                                centerBox(new int[]{panelPos[0][0], panelPos[0][1] + scratchY * 5}, new int[]{panelSize[0][0], panelSize[0][1] >> 2},
                                        panelSize[3][0], panelSize[3][1]);
                                panelPos[3][0] = origin[0];
                                panelPos[3][1] = origin[1];
                                panelSize[4][0] = lines[3].length() * charWidth;
                                panelSize[4][1] = textHeight;
                                centerBox(new int[]{panelPos[0][0], panelPos[0][1] + scratchY * 6}, new int[]{panelSize[0][0], panelSize[0][1] >> 2},
                                        panelSize[4][0], panelSize[4][1]);
                                panelPos[4][0] = origin[0];
                                panelPos[4][1] = origin[1];
                                // Offset that centers the icon vertically on a text line. For
                                // example, textHeight 12 and an icon 8 high give 6 - 4 = 2.
                                panelSize[5][1] = (textHeight >> 1) - (icons[1].getHeight() >> 1);
                                pageIndex = 0;

                                stateTimer = System.currentTimeMillis();
                                setState(this.state, 1, false);
                            } else {
                                setState(this.state, 2, false);
                            }
                            break;
                        case 2:
                            // Starting here resets caches and saves before the level load in state
                            // 24/3.
                            gameMode = 1;
                            if (soundSetting == 0) {
                                playMusic(1);
                            }
                            resetCaches();
                            actionCode = 0;
                            saveGame();
                            setState(24, 3, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    switch (subState) {
                        case 0:
                            cursorIndex = 0;
                            textPages = new StringBuffer[1][];
                            textPages[0] = new StringBuffer[3];
                            textPages[0][0] = new StringBuffer();
                            resources.loadText((short) 38, false, textPages[0][0]);
                            textPages[0][1] = new StringBuffer();
                            resources.loadText((short) 36, false, textPages[0][1]);
                            textPages[0][2] = new StringBuffer();
                            resources.loadText((short) 37, false, textPages[0][2]);
                            currentLine = 0;

                            centerOn(boxWidth, boxHeight);
                            panelPos = new int[1][];
                            panelPos[0] = new int[2];
                            panelPos[0][0] = origin[0];
                            panelPos[0][1] = origin[1];
                            panelSize = new int[1][];
                            panelSize[0] = new int[2];
                            panelSize[0][0] = boxWidth;
                            panelSize[0][1] = boxHeight;
                            setState(9, 2, false);
                            break;
                        case 1: {
                            markStartTime();
                            short rollCount = GameData.rollCounts[cursorIndex];
                            xtimeLevels = new short[rollCount];
                            int rollIndex = rollCount;

                            while (--rollIndex >= 0) {
                                // nextInt() % 6 lies in -5..5, so the absolute value is 0..5. A 0
                                // comes from one remainder while every other value comes from two,
                                // so 0 turns up half as often.
                                xtimeLevels[rollIndex] = (short) Math.abs(random.nextInt() % 6);
                            }

                            xtimeRound = 0;
                            deployIds = new short[2];
                            eventTable = new TileGraph(true, false);
                            Vector pool = new Vector();
                            int poolIndex = GameData.deployPool.length;

                            while (--poolIndex >= 0) {
                                pool.addElement(new Short(GameData.deployPool[poolIndex]));
                            }

                            int slot = 2;

                            while (--slot >= 0) {
                                // Draws without replacement: the picked entry is removed, so the
                                // two deploy ids differ. The pool must hold at least two entries,
                                // or the modulo by pool.size() divides by zero on the second draw.
                                Short picked = (Short) pool.elementAt(Math.abs(random.nextInt() % pool.size()));
                                deployIds[slot] = picked.shortValue();
                                pool.removeElement(picked);
                                // Each deploy slot gets the same initial event row as the player
                                // units built in state 24.
                                eventTable.putShorts((short) slot, new short[]{-1, -1, 1, -1});
                            }

                            pool.removeAllElements();
                            gameMode = 2;
                            resetCaches();
                            actionCode = xtimeLevels[xtimeRound];
                            saveGame();
                            setState(24, 3, false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                case 11:
                    if (hasSaveRecord()) {
                        // Caches are rebuilt only if actionIcons has not been loaded.
                        if (actionIcons == null) {
                            resetCaches();
                        }

                        gameMode = 1;
                        setState(24, 3, false);
                    } else {
                        changeState(2);
                    }
                    break;
                case 12:
                    switch (subState) {
                        case 0:
                            currentSprite = (Sprite) resources.load((short) 56, false);
                            currentSprite.setListener(null);
                            textBuffer = new StringBuffer();
                            resources.loadText((short) 33, false, textBuffer);
                            stateTimer = System.currentTimeMillis() + 1000L;
                            setState(12, 1, false);
                            break;
                        case 1:
                            // Waits one second from sub-state 0, measured by subtraction against
                            // the stored time.
                            if (System.currentTimeMillis() - stateTimer > 0) {
                                setState(12, 2, false);
                            }
                            break;
                        case 2:
                            running = false;
                            break;
                        default:
                            break;
                    }
                    break;
                case 14:
                    switch (subState) {
                        case 0:
                            resetTurnQueues();
                            onTurnEnd();
                            break;
                        case 1:
                            // Player units act first, then the other two lists. Each list sets the
                            // state to return to when it ends.
                            if (playerQueue.size() > 0) {
                                currentQueue = playerQueue;
                                activeList = playerUnits;
                                nextState = 15;
                                nextSubState = 9;
                                resumeState = 15;
                                resumeSubState = 1;
                                this.state = 15;
                                subState = 0;
                            } else {
                                this.state = 14;
                                subState = 2;
                            }
                            break;
                        case 2:
                            if (!enemyQueue.isEmpty()) {
                                currentQueue = enemyQueue;
                                activeList = enemyUnits;
                                nextState = 14;
                                nextSubState = 3;
                                resumeState = 16;
                                resumeSubState = 3;
                                this.state = 16;
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 3;
                            }
                            break;
                        case 3:
                            if (!neutralQueue.isEmpty()) {
                                currentQueue = neutralQueue;
                                activeList = neutralUnits;
                                nextState = 14;
                                nextSubState = 4;
                                resumeState = 16;
                                resumeSubState = 3;
                                this.state = 16;
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 4;
                            }
                            break;
                        case 4:
                            // The phase resets once no units are pending. Otherwise play loops
                            // back to the first list that still has work.
                            if (hasNoPendingUnits()) {
                                resetPhase();
                            } else if (!playerQueue.isEmpty()) {
                                subState = 1;
                            } else {
                                this.state = 14;
                                subState = 2;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 15:
                    // Pending events are handled before any turn logic for the active unit.
                    if (!pendingTypes.isEmpty()) {
                        processQueue();
                    } else {
                        switch (subState) {
                            case 0:
                                actingUnitId = -1;
                                firstUnitId = ((Short) playerQueue.elementAt(0)).shortValue();
                                setActiveUnit((Unit) playerUnits.get(firstUnitId));
                                processUnitEffects(activeUnit);
                                refreshEffectIcons((short) 1);

                                if (scriptInterrupted) {
                                    break;
                                }

                                // An effect that took the unit out of playerQueue ended its turn.
                                if (!playerQueue.contains(new Short(firstUnitId))) {
                                    setState(14, 2, false);
                                    break;
                                }

                                subState = 1;
                                break;
                            case 1:
                                // Waits in this sub-state while stats[20] is no greater than
                                // stats[0].
                                if (activeUnit.stats[20] <= activeUnit.stats[0]) {
                                    break;
                                }

                                setState(15, 9, false);
                                break;
                            case 3:
                                state = 19;
                                subState = 1;
                                break;
                            case 7:
                                state = 18;
                                subState = 3;
                                break;
                            case 9:
                                scriptInterrupted = false;
                                onUnitRelease(activeUnit);
                                onTurnEnd();
                                // The queue guard looks at currentQueue, but the element removed
                                // is the head of playerQueue. In this flow both refer to the same
                                // vector.
                                if (!currentQueue.isEmpty()) {
                                    playerQueue.removeElementAt(0);
                                }
                                setState(14, 2, false);
                                break;
                            case 10:
                                currentSprite = (Sprite) resources.load(GameData.portraitIds[activeUnit.stats[11]], false);
                                currentSprite.setListener(null);
                                setState(15, 1, false);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 16:
                    switch (subState) {
                        case 1: {
                            scriptInterrupted = false;
                            short unitId = ((Short) currentQueue.elementAt(0)).shortValue();
                            if (activeUnit != null) {
                                lastSelectedId = activeUnit.getId();
                            }

                            activeUnit = (Unit) activeList.get(unitId);
                            processUnitEffects(activeUnit);
                            refreshEffectIcons((short) 1);
                            // A unit starting its turn is taken out of targetCache.
                            if (targetCache.get(activeUnit.getId()) != null) {
                                targetCache.remove(activeUnit.getId());
                            }

                            // Unless a script step took over, sub-state 16/3 follows; otherwise it
                            // is saved as the place to return to.
                            if (!scriptInterrupted) {
                                subState = 3;
                            } else {
                                savedState = 16;
                                savedSubState = 3;
                            }
                            break;
                        }
                        case 3:
                            if (activeUnit.stats[16] > 0) {
                                // Camera and cursor go to the unit before it decides, so a skill's
                                // target cell that tryUseSkill puts in cursorPos stays there.
                                setActiveUnit(activeUnit);
                                if (canAct()) {
                                    short unitClass = activeUnit.stats[11];
                                    short behaviour = activeUnit.stats[1];
                                    short unitLevel = activeUnit.stats[19];
                                    if (behaviour == 1) {
                                        engageEnemy(activeUnit, unitClass, unitLevel);
                                    } else {
                                        planTurn(activeUnit, behaviour, unitClass, unitLevel);
                                    }
                                } else {
                                    subState = 7;
                                }

                                // engageEnemy or planTurn may have moved to sub-state 7. In that
                                // case the unit is dropped so it is not reactivated this pass.
                                if (state == 16 && subState == 7) {
                                    lastSelectedId = activeUnit.getId();
                                    activeUnit = null;
                                    break;
                                }
                            } else {
                                subState = 7;
                            }
                            break;
                        case 5:
                            subState = 7;
                            break;
                        case 7:
                            scriptInterrupted = false;
                            if (!currentQueue.isEmpty()) {
                                currentQueue.removeElementAt(0);
                            }

                            setState(nextState, nextSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;

                case 18:
                    switch (subState) {
                        case 1:
                            if (activeUnit.facing == 0) {
                                resolveAttack(activeUnit, attackTarget);
                                finishAction();
                            } else {
                                tickAttack(activeUnit, attackTarget);
                            }
                            break;
                        case 3: {
                            // Only stats[10] values 1 and 3 walk the route here.
                            boolean walking = false;
                            if (activeUnit.stats[10] == 3 || activeUnit.stats[10] == 1) {
                                walking = true;
                                // The walk stops one step short of the route end (the target's
                                // tile), and each step also needs stats[0] to reach stats[26].
                                if (activeUnit.waypoint >= movePath.length - 1 || activeUnit.stats[0] < activeUnit.stats[26]) {
                                    walking = false;
                                    if (activeUnit.stats[0] == 0) {
                                        setState(nextState, nextSubState, false);
                                    }
                                } else {
                                    stepToward(true);
                                }
                            }

                            if (!walking) {
                                // Attacking needs both stats[0] of at least stats[5] and stats[21] of
                                // at least stats[6]. Otherwise selection is refreshed and the unit
                                // stays in place.
                                if (activeUnit.stats[0] < activeUnit.stats[5] || activeUnit.stats[21] < activeUnit.stats[6]) {
                                    finishAction();
                                    break;
                                }

                                drainStamina(activeUnit, activeUnit.stats[6]);
                                // Pays the attack cost from stats[0] after the stamina cost.
                                activeUnit.stats[0] = (short) (activeUnit.stats[0] - activeUnit.stats[5]);
                                faceTarget(activeUnit, attackTarget.pos);
                                terrainLayer.scrollTo(activeUnit.pos[0], activeUnit.pos[1], 0, 0, display.getWidth(), display.getHeight());
                                state = 18;
                                subState = 1;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 19:
                    switch (subState) {
                        case 1:
                            if (activeUnit.stats[26] > 0) {
                                // The route bound here is movePath.length, one above the check in
                                // state 18.
                                if (activeUnit.waypoint >= movePath.length || activeUnit.stats[0] < activeUnit.stats[26]) {
                                    if (activeUnit.stats[0] == 0) {
                                        setState(nextState, nextSubState, false);
                                    } else {
                                        setState(resumeState, resumeSubState, false);
                                    }
                                } else {
                                    stepToward(true);
                                }
                                break;
                            }

                            terrainLayer.scrollTo(cursorPos[0], cursorPos[1], 0, 0, display.getWidth(), display.getHeight());
                            unitLayer.moveTo(activeUnit, cursorPos[0], cursorPos[1]);
                            // Saves the current state so sub-state 3 can return to it with
                            // setState(savedState, savedSubState).
                            savedState = state;
                            savedSubState = subState;
                            state = 19;
                            subState = 2;
                            if (activeUnit.stats[0] == 0) {
                                setState(nextState, nextSubState, false);
                            } else {
                                setState(resumeState, resumeSubState, false);
                            }
                            break;
                        case 2:
                            if (activeUnit.facing != 0) {
                                updateMovement(activeUnit);
                            }
                            break;
                        case 3:
                            moveMarker(activeUnit);
                            moveCursorTo(cursorPos);
                            setState(savedState, savedSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 20:
                    switch (subState) {
                        case 1:
                            currentLine = 0;
                            setState(state, 2, false);
                            break;
                        case 3:
                            setState(savedState, savedSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 21:
                    playActionAnimation(activeUnit);
                    switch (subState) {
                        case 1:
                            // The source id is the caster's list key and the target is the unit
                            // under the cursor.
                            addEffect(1, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[1][4]);
                            finishAction();
                            break;
                        case 2:
                            addEffect(2, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[2][4]);
                            drainStamina(activeUnit, GameData.actionTable[2][5]);
                            finishAction();
                            break;
                        case 3: {
                            short[] casterTile = new short[2];
                            casterTile[0] = activeUnit.pos[0];
                            casterTile[1] = activeUnit.pos[1];
                            ImageSource summon = (ImageSource) resources.load(spawnTable[0][0], false);
                            // The summon is placed on a free tile near the caster.
                            short[] freeTile = findFreeTile(casterTile);
                            summon.pos[0] = freeTile[0];
                            summon.pos[1] = freeTile[1];
                            // Its id packs the band's count and type 1, as its key in the band
                            // does: above every id that a deploy slot, spawn or event row uses.
                            summon.params[18] = PackedCoords.pack(new byte[]{(byte) playerUnits.count, 1}, 0);
                            // It joins the player's units there, as a unit of script action 1 does.
                            Unit summoned = new Unit(summon);
                            initStats(summon, summoned);
                            playerQueue.addElement(new Short(spawnUnitCopy(summoned, playerUnits, (byte) 1, (short) 0, false)));
                            addEffect(3, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) freeTile[0], (byte) freeTile[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[3][4]);
                            finishAction();
                            break;
                        }
                        case 5:
                            addEffect(5, unitKeys.getChildren(activeUnit.getId())[0], unitKeys.getChildren(activeUnit.getId())[0], null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[5][4]);
                            finishAction();
                            break;
                        case 6:
                            System.out.println("<<RUN--> EXECUTION ACTIVATED>>");
                            addEffect(6, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[6][4]);
                            restoreStamina(activeUnit, activeUnit.stats[6]);
                            // stats[5] is added back because state 18/3 takes it again for the
                            // attack, so the net charge is the table cost.
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] + activeUnit.stats[5]);
                            setState(18, 3, false);
                            break;
                        case 7:
                            addEffect(7, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            finishAction();
                            break;
                        case 8: {
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            applyDamage(activeUnit, target, GameData.actionTable[8][7]);
                            addEffect(8, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[8][4]);
                            drainStamina(activeUnit, GameData.actionTable[8][5]);
                            finishAction();
                            break;
                        }
                        case 9: {
                            int maxAmount = 60;
                            int minAmount = 40;
                            // nextInt() % 20 lies in -19..19, so amount is 40..59. If that would
                            // take stats[16] to zero or below, amount is cut to stats[16] - 1. For
                            // example, stats[16] 30 and amount 45 give amount 29, which leaves the
                            // caster at 1.
                            int amount = Math.abs(random.nextInt() % (maxAmount - minAmount)) + minAmount;
                            if (activeUnit.stats[16] - amount <= 0) {
                                amount = amount + (activeUnit.stats[16] - amount) - 1;
                            }

                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[9][4]);
                            drainStamina(activeUnit, GameData.actionTable[9][5]);
                            // The caster loses the same amount the target gains.
                            damageUnit(activeUnit, amount);
                            applyHeal(getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1])), amount);
                            finishAction();
                            break;
                        }
                        case 10: {
                            int maxAmount = 40;
                            int minAmount = 30;
                            // amount is 30..39. staminaAmount is that share of it as a percentage
                            // from the table, so amount 35 with a table value of 20 gives 7.
                            int amount = Math.abs(random.nextInt() % (maxAmount - minAmount)) + minAmount;
                            int staminaAmount = amount * GameData.actionTable[10][7] / 100;
                            Unit caster = getUnitById(unitKeys.getChildren(activeUnit.getId())[0]);
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            applyDamage(activeUnit, target, amount);
                            applyHeal(caster, amount);
                            drainStamina(target, staminaAmount);
                            restoreStamina(caster, staminaAmount);
                            addEffect(10, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[10][4]);
                            drainStamina(activeUnit, GameData.actionTable[10][5]);
                            finishAction();
                            break;
                        }
                        case 11: {
                            short casterId = unitKeys.getChildren(activeUnit.getId())[0];
                            short effectId = addEffect(11, casterId, casterId, null);
                            short[] values = new short[2];
                            values[0] = activeUnit.stats[8];
                            values[1] = activeUnit.stats[7];
                            // The target's stats are stored in the current slot before
                            // applyAbility runs on the effect just added.
                            actionValues.putShorts(lastEffectId, values);
                            applyAbility(effectId);
                            short[] targets = collectTargets(activeUnit, (short) 1);
                            if (targets != null) {
                                int index = targets.length;

                                while (--index >= 0) {
                                    // Non-positive entries in the target list are skipped.
                                    if (targets[index] > 0) {
                                        short targetEffect = addEffect(11, casterId, targets[index], null);
                                        Unit target = getUnitById(targets[index]);
                                        short[] targetValues = new short[2];
                                        targetValues[0] = target.stats[8];
                                        targetValues[1] = target.stats[7];
                                        actionValues.putShorts(lastEffectId, targetValues);
                                        applyAbility(targetEffect);
                                    }
                                }
                            }

                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[11][4]);
                            drainStamina(activeUnit, GameData.actionTable[11][5]);
                            finishAction();
                            break;
                        }
                        case 12: {
                            short effectType = 0;
                            short[] playerKeys = playerUnits.order;
                            if (playerKeys != null && playerKeys.length > 0) {
                                // Walks only the first count keys, which can be fewer than
                                // order.length.
                                int count = playerUnits.count;

                                while (--count >= 0) {
                                    short unitId = playerKeys[count];
                                    short[] effectSlots = actionBearers.keysWithValue(unitId);
                                    if (effectSlots != null) {
                                        int index = effectSlots.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getChildren(effectSlots[index])[0];
                                            // Player-side effects are stripped when column 12 is
                                            // 0, and enemy and neutral effects when it is 1.
                                            if (GameData.actionTable[effectType][12] == 0) {
                                                removeEffect(effectSlots[index]);
                                            }
                                        }
                                    }
                                }
                            }

                            short[] enemyKeys = enemyUnits.order;
                            if (enemyKeys != null && enemyKeys.length > 0) {
                                int count = enemyUnits.count;

                                while (--count >= 0) {
                                    short unitId = enemyKeys[count];
                                    short[] effectSlots = actionBearers.keysWithValue(unitId);
                                    if (effectSlots != null) {
                                        int index = effectSlots.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getChildren(effectSlots[index])[0];
                                            if (GameData.actionTable[effectType][12] == 1) {
                                                removeEffect(effectSlots[index]);
                                            }
                                        }
                                    }
                                }
                            }

                            short[] neutralKeys = neutralUnits.order;
                            if (neutralKeys != null && neutralKeys.length > 0) {
                                int count = neutralUnits.count;

                                while (--count >= 0) {
                                    short unitId = neutralKeys[count];
                                    short[] effectSlots = actionBearers.keysWithValue(unitId);
                                    if (effectSlots != null) {
                                        int index = effectSlots.length;

                                        while (--index >= 0) {
                                            effectType = actionTypes.getChildren(effectSlots[index])[0];
                                            if (GameData.actionTable[effectType][12] == 1) {
                                                removeEffect(effectSlots[index]);
                                            }
                                        }
                                    }
                                }
                            }

                            activeUnit.stats[0] = 0;
                            drainStamina(activeUnit, GameData.actionTable[12][5]);
                            finishAction();
                            break;
                        }
                        case 13: {
                            Unit target = getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]));
                            addEffect(13, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]),
                                    new Short(target.stats[23]));
                            // Halves stats[23] after its earlier value is stored with the effect.
                            // For example, 31 becomes 15.
                            target.stats[23] = (short) (target.stats[23] >> 1);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[13][4]);
                            drainStamina(activeUnit, GameData.actionTable[13][5]);
                            finishAction();
                            break;
                        }
                        case 14:
                            applyHeal(getUnitById(getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1])), GameData.actionTable[14][7]);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[14][4]);
                            drainStamina(activeUnit, GameData.actionTable[14][5]);
                            finishAction();
                            break;
                        case 15: {
                            int healAmount = 0;
                            addEffect(15, unitKeys.getChildren(activeUnit.getId())[0], unitKeys.getChildren(activeUnit.getId())[0], null);
                            short[] allies = collectTargets(activeUnit, (short) 1);
                            if (allies != null) {
                                int index = allies.length;

                                while (--index >= 0) {
                                    if (allies[index] > 0) {
                                        Unit ally = getUnitById(allies[index]);
                                        healAmount = ally.stats[24] * GameData.actionTable[15][7] / 100;
                                        applyHeal(ally, healAmount);
                                    }
                                }
                            }

                            short[] others = collectTargets(activeUnit, (short) 2);
                            if (others != null) {
                                int index = others.length;

                                while (--index >= 0) {
                                    if (others[index] > 0) {
                                        Unit other = getUnitById(others[index]);
                                        healAmount = other.stats[24] * GameData.actionTable[15][7] / 100;
                                        applyHeal(other, healAmount);
                                    }
                                }
                            }

                            // Heals the caster by the amount computed for the last target. It
                            // stays 0 when neither list had a valid target.
                            applyHeal(activeUnit, healAmount);

                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[15][4]);
                            drainStamina(activeUnit, GameData.actionTable[15][5]);
                            finishAction();
                            break;
                        }
                        case 17:
                            addEffect(17, unitKeys.getChildren(activeUnit.getId())[0], unitKeys.getChildren(activeUnit.getId())[0], null);
                            finishAction();
                            break;
                        case 18: {
                            addEffect(18, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[18][4]);
                            Unit owner = getUnitById(actionCasters.getChildren(lastEffectId)[0]);
                            short bonus = GameData.actionTable[18][7];
                            owner.stats[26] = (short) (owner.stats[26] + bonus);
                            actionValues.set(lastEffectId, bonus);
                            finishAction();
                            break;
                        }
                        case 19:
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[19][4]);
                            addEffect(19, unitKeys.getChildren(activeUnit.getId())[0], unitKeys.getChildren(activeUnit.getId())[0], null);
                            // Writes the caster's stats[26] into the shared action table, then
                            // zeroes it on the unit.
                            GameData.actionTable[19][7] = activeUnit.stats[26];
                            activeUnit.stats[26] = 0;
                            finishAction();
                            break;
                        case 21:
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[21][4]);
                            addEffect(21, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            finishAction();
                            break;
                        case 23:
                            addEffect(23, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[23][4]);
                            // Same pre-credit as action 6 before handing over to the attack in state
                            // 18/3.
                            restoreStamina(activeUnit, activeUnit.stats[6]);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] + activeUnit.stats[5]);
                            setState(18, 3, false);
                            break;
                        case 25: {
                            addEffect(25, unitKeys.getChildren(activeUnit.getId())[0], getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]), null);
                            activeUnit.stats[0] = (short) (activeUnit.stats[0] - GameData.actionTable[25][4]);
                            Unit owner = getUnitById(actionCasters.getChildren(lastEffectId)[0]);
                            short bonus = GameData.actionTable[25][7];
                            owner.stats[26] = (short) (owner.stats[26] + bonus);
                            actionValues.set(lastEffectId, bonus);
                            finishAction();
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 22:
                    switch (subState) {
                        case 1: {
                            Unit unit = activeUnit;
                            infoSelection = new short[3];
                            infoSelection[0] = 1;
                            infoActionIds = new short[2][];
                            int portraitId = GameData.portraitIds[unit.stats[11]];
                            currentSprite = (Sprite) resources.load((short) portraitId, false);
                            currentSprite.setListener(null);
                            int skillCount = 0;
                            if (unit.stats[29] != -1) {
                                ++skillCount;
                            }

                            if (unit.stats[30] != -1) {
                                ++skillCount;
                            }

                            if (unit.stats[31] != -1) {
                                ++skillCount;
                            }

                            // infoActionIds[0] is allocated only when at least one skill slot is set.
                            // The writes below happen only for slots other than -1, so they never
                            // touch a missing array.
                            if (skillCount > 0) {
                                infoActionIds[0] = new short[skillCount];
                            }

                            skillIcons = new Sprite[skillCount];
                            int iconIndex = 0;
                            if (unit.stats[29] != -1) {
                                skillIcons[iconIndex] = (Sprite) resources.load(GameData.actionTable[unit.stats[29]][10], false);
                                skillIcons[iconIndex].setListener(null);
                                infoActionIds[0][iconIndex] = unit.stats[29];
                                ++iconIndex;
                            }

                            if (unit.stats[30] != -1) {
                                skillIcons[iconIndex] = (Sprite) resources.load(GameData.actionTable[unit.stats[30]][10], false);
                                skillIcons[iconIndex].setListener(null);
                                infoActionIds[0][iconIndex] = unit.stats[30];
                                ++iconIndex;
                            }

                            if (unit.stats[31] != -1) {
                                skillIcons[iconIndex] = (Sprite) resources.load(GameData.actionTable[unit.stats[31]][10], false);
                                skillIcons[iconIndex].setListener(null);
                                infoActionIds[0][iconIndex] = unit.stats[31];
                            }

                            // Active effects are grouped under the unit's list key, not its raw
                            // id.
                            short[] effectSlots = actionBearers.keysWithValue(unitKeys.getChildren(unit.getId())[0]);
                            if (effectSlots != null) {
                                infoActionIds[1] = new short[effectSlots.length];
                                sprites = new Sprite[effectSlots.length];
                                int index = sprites.length;

                                while (--index >= 0) {
                                    short iconId = GameData.actionTable[actionTypes.getChildren(effectSlots[index])[0]][10];
                                    sprites[index] = (Sprite) resources.load(iconId, false);
                                    sprites[index].setListener(null);
                                    infoActionIds[1][index] = actionTypes.getChildren(effectSlots[index])[0];
                                }
                            }

                            pageIndex = 0;
                            panelPos = new int[5][2];
                            panelSize = new int[5][2];
                            panelPos[0][0] = 4;
                            panelPos[0][1] = 4;
                            panelSize[0][0] = currentSprite.getWidth();
                            panelSize[0][1] = currentSprite.getHeight();
                            panelPos[1][0] = currentSprite.getWidth() + 8;
                            panelPos[1][1] = 4;
                            // Width left beside the portrait: a 4-pixel margin, the 8-pixel gap
                            // and the right margin. For example, a 176-wide display with a 48-wide
                            // portrait gives 116.
                            panelSize[1][0] = display.getWidth() - 8 - 4 - currentSprite.getWidth();
                            panelSize[1][1] = currentSprite.getHeight();
                            panelPos[2][0] = 4;
                            // Stacked below the portrait with a gap of one eighth of the portrait
                            // height.
                            panelPos[2][1] = panelPos[0][1] + currentSprite.getHeight() + (currentSprite.getHeight() >> 3);
                            panelSize[2][0] = display.getWidth() - 8;
                            panelSize[2][1] = getActionIcon(0).getHeight() + 10;
                            panelPos[3][0] = 4;
                            panelPos[3][1] = panelPos[2][1] + panelSize[2][1] + (currentSprite.getHeight() >> 3);
                            panelSize[3][0] = panelSize[2][0];
                            panelSize[3][1] = panelSize[2][1];
                            panelPos[4][0] = 4;
                            panelPos[4][1] = panelPos[0][1] + currentSprite.getHeight() + (currentSprite.getHeight() >> 3);
                            panelSize[4][0] = panelSize[2][0];
                            // Fills down to the bottom, leaving bannerHeight and a 4-pixel margin.
                            panelSize[4][1] = display.getHeight() - panelPos[4][1] - bannerHeight - 4;
                            setState(22, 3, false);
                            break;
                        }
                        case 2: {
                            infoSelection = null;
                            panelPos = null;
                            panelSize = null;
                            // Releases the panel portrait before it is replaced.
                            if (currentSprite != null) {
                                currentSprite.release();
                            }

                            // The portrait is released above and loaded again, so the sprite stays
                            // valid after the panel closes.
                            currentSprite = (Sprite) resources.load(GameData.portraitIds[activeUnit.stats[11]], false);
                            currentSprite.setListener(null);

                            int index;
                            if (sprites != null) {
                                index = sprites.length;

                                while (--index >= 0) {
                                    sprites[index].release();
                                }

                                sprites = null;
                            }

                            // Icons are released, but the array itself is kept.
                            if (skillIcons != null) {
                                index = skillIcons.length;

                                while (--index >= 0) {
                                    if (skillIcons[index] != null) {
                                        skillIcons[index].release();
                                    }
                                }
                            }

                            setState(savedState, savedSubState, false);
                            break;
                        }
                        case 8: {
                            textBuffer = new StringBuffer();
                            resources.loadText(activeUnit.stats[15], false, textBuffer);
                            splitLines(textBuffer.toString());
                            // Pages of six lines, rounded up: 13 lines give 13 / 6 = 2, and the
                            // remainder adds one, so 3 pages.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            textPages = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            // Fills pages six lines at a time, the same wrap scheme as state 5.
                            // The last page may keep null slots past the final line.
                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    textPages[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            currentLine = 0;
                            setState(22, 4, false);
                            break;
                        }
                        case 9:
                            for (int page = 0; page < textPages.length; ++page) {
                                textPages[page] = null;
                            }

                            textPages = null;
                            currentLine = 0;
                            setState(22, 3, false);
                            break;
                        case 10: {
                            short skillId;
                            if (infoSelection[1] != 0) {
                                // infoSelection[1] is 1-based into the skill list. Zero means the
                                // selection is in the effect list, offset by the current page.
                                skillId = infoActionIds[0][infoSelection[1] - 1];
                            } else {
                                skillId = infoActionIds[1][pageIndex + infoSelection[2] - 1];
                            }

                            short textId = GameData.actionTable[skillId][2];
                            resources.loadText(textId, false, textBuffer);
                            splitLines(textBuffer.toString().trim());
                            // Same six-lines-per-page split as sub-state 8, applied to the skill
                            // description.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            textPages = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    textPages[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            currentLine = 0;
                            setState(22, 5, false);
                            break;
                        }
                        case 11:
                            for (int page = 0; page < textPages.length; ++page) {
                                textPages[page] = null;
                            }

                            textPages = null;
                            currentLine = 0;
                            setState(22, 3, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 23:
                    switch (subState) {
                        case 1: {
                            lines = new StringBuffer[GameData.pauseMenuTextIds.length];
                            int index = GameData.pauseMenuTextIds.length;

                            while (--index >= 0) {
                                textBuffer = new StringBuffer();
                                resources.loadText(GameData.pauseMenuTextIds[index], false, textBuffer);
                                lines[index] = textBuffer;
                                textBuffer = null;
                            }

                            currentLine = 0;
                            setState(state, 3, false);
                            break;
                        }
                        case 2: {
                            int index = lines.length;

                            while (--index >= 0) {
                                lines[index] = null;
                            }

                            lines = null;
                            setState(savedState, savedSubState, false);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 24:
                    switch (subState) {
                        case 1:
                            // Moves on only when stateTimer is later than the current time.
                            if (stateTimer > System.currentTimeMillis()) {
                                lines = null;
                                setState(24, 4, false);
                            }
                            break;
                        case 2:
                            resetState();
                            changeState(2);
                            break;
                        case 3:
                            resetState();
                            progressTotal = 0;
                            loadRecords();
                            // The row stored under key -1 holds the level index. It selects the
                            // level id here, and levelIndex is checked again when a mission ends in
                            // state 29.
                            levelIndex = loadedSave.getChildren((short) -1)[0];
                            effectIds = new Vector();
                            actionTypes = new TileGraph();
                            actionDurations = new TileGraph();
                            actionDecrements = new TileGraph();
                            actionCasters = new TileGraph();
                            actionBearers = new TileGraph();
                            actionMagnitudes = new TileGraph();
                            actionValues = new TileGraph();
                            // The action tables above must be fresh before loadLevel, so no
                            // effects carry over from the previous level.
                            loadLevel(GameData.levelPaths[levelIndex]);
                            switch (gameMode) {
                                case 1:
                                    resources.loadText(introTextId, false, textBuffer);
                                    splitLines(textBuffer.toString());
                                    resources.loadText((short) 219, false, textBuffer);
                                    // The layout leaves 4 pixels at each edge, plus one font line
                                    // and 3 pixels at the bottom.
                                    setupLayout(4, 4, display.getWidth() - 8, display.getHeight() - 8 - font.lineHeight - 3);
                                    setState(24, 1, false);
                                    break;
                                case 2:
                                    setState(24, 4, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4: {
                            if (soundSetting == 0) {
                                try {
                                    // stop may throw, and the error is only printed.
                                    music.stop();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            panelPos = null;
                            panelSize = null;
                            boolean timeAttack = false;
                            if (gameMode == 2) {
                                timeAttack = true;
                                textBuffer = new StringBuffer("- XTIME -*DERROTA*TUS ENEMIGOS!");
                            } else {
                                resources.loadText(titleTextId, false, textBuffer);
                            }

                            splitLines(textBuffer.toString());
                            terrainLayer = backdrop.mainLayer;
                            unitLayer = backdrop.layers[1];
                            overlayLayer = backdrop.layers[0];
                            // The backdrop controller must get its owner and listener before
                            // start.
                            backdrop.prepare();
                            backdrop.controller.setOwner(this);
                            backdrop.controller.setListener(this);
                            backdrop.start();
                            markerSprites = new Sprite[3];
                            markerSprites[0] = (Sprite) resources.load((short) 49, false);
                            markerSprites[0].setListener(null);
                            markerSprites[1] = (Sprite) resources.load((short) 49, false);
                            markerSprites[1].setListener(null);
                            markerSprites[2] = (Sprite) resources.load((short) 52, false);
                            markerSprites[2].setListener(null);
                            TileGraph layerObjects = unitLayer.objects;

                            if (timeAttack) {
                                eventTable = new TileGraph(true, false);
                                // Removes every object from the unit layer, walking indices from
                                // the end.
                                int objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit existing = (Unit) layerObjects.items[objectIndex];
                                    unitLayer.removeObject(existing);
                                }

                                //INICIALIZACIÓN DE LAS UNIDADES PLAYER
                                short spawnPoint = GameData.playerSpawnPoints[(short) Math.abs(random.nextInt() % GameData.playerSpawnPoints.length)];
                                // Counts down from deployIds.length, spawning one player unit per
                                // deploy id, with slot as its id.
                                short slot = (short) deployIds.length;

                                while (true) {
                                    --slot;
                                    if (slot < 0) {
                                        break;
                                    }

                                    ImageSource image = (ImageSource) resources.load(deployIds[slot], false);
                                    image.setListener(null);
                                    image.pos = findCell(overlayLayer, spawnPoint);
                                    image.pos = findFreeTile(image.pos);
                                    image.params[18] = slot;
                                    if (loadedSave.getChildren(slot) != null) {
                                        image.params[33] = loadedSave.getChildren(slot)[0];
                                    } else {
                                        // A slot with no saved row in loadedSave starts with a
                                        // stats[33] of 300.
                                        image.params[33] = 300;
                                    }
                                    Unit unit = new Unit(image);
                                    initStats(image, unit);
                                    spawnUnitCopy(unit, playerUnits, (byte) 1, (short) 0, false);
                                    eventTable.putShorts(slot, new short[]{-1, -1, 1, -1});
                                }

                                //INICIALIZACIÓN DE LAS UNIDADES ENEMIGAS
                                short enemyType = (short) Math.abs(random.nextInt() % GameData.enemyTypes.length);
                                ImageSource enemyImage = (ImageSource) resources.load(GameData.enemyTypes[enemyType], false);
                                enemyImage.setListener(null);

                                // One ImageSource is reused for all five enemies. Its coords and
                                // params are rewritten before each Unit is built from it.
                                for (short enemyIndex = 0; enemyIndex < 5; ++enemyIndex) {
                                    short enemySpawn = GameData.enemySpawnPoints[(short) Math.abs(random.nextInt() % GameData.enemySpawnPoints.length)];
                                    enemyImage.pos = findCell(overlayLayer, enemySpawn);
                                    enemyImage.pos = findFreeTile(enemyImage.pos);
                                    // Enemy ids are 10, 20 … 50, so they do not clash with the
                                    // player slots 0 and 1 used above.
                                    short enemyId = (short) ((enemyIndex + 1) * 10);
                                    enemyImage.params[18] = enemyId;
                                    enemyImage.params[33] = 75;
                                    Unit enemy = new Unit(enemyImage);
                                    initStats(enemyImage, enemy);
                                    spawnUnitCopy(enemy, neutralUnits, (byte) 4, (short) 1, false);
                                    eventTable.putShorts(enemyId, new short[]{7, 0, 2, -1});
                                }

                                scriptTests = new short[1][];
                                scriptTests[0] = new short[]{3, 0, 2, -1};
                                actions = new short[1][];
                                actions[0] = new short[]{-1, -1, 4, -1, -1};
                            } else {
                                int objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit unit = (Unit) layerObjects.items[objectIndex];
                                    if (unit != null && unit.stats != null) {
                                        short unitId = unit.stats[18];
                                        // A unit placed on the map replaces the entry
                                        // objectFactory already holds under the same id, and is
                                        // taken off the unit layer.
                                        if (objectFactory.get(unitId) != null) {
                                            objectFactory.remove(unitId);
                                            objectFactory.put(unitId, unit);
                                            unitLayer.removeObject(unit);
                                        }
                                    }
                                }

                                // This second pass sees only the objects left on the layer after
                                // the removals above.
                                objectIndex = layerObjects.count;

                                while (--objectIndex >= 0) {
                                    Unit unit = (Unit) layerObjects.items[objectIndex];
                                    unit.sprite.setAction(3);
                                    if (unit.stats != null) {
                                        // The key packs the current neutral count and the value 4,
                                        // so each neutral unit added here gets a distinct key.
                                        short key = PackedCoords.pack(new byte[]{(byte) neutralUnits.count, 4}, 0);
                                        neutralUnits.put(key, unit);
                                        // unitKeys maps a unit id to its list key. The action
                                        // code in state 21 reads it through getChildren(id)[0].
                                        unitKeys.set(unit.getId(), key);
                                        placeMarker(unit, (short) 2);
                                        unit.stats[16] = unit.stats[24];
                                        unit.stats[21] = unit.stats[25];
                                        if (difficulty == 1) {
                                            // Raises both stats by 25% using integer division. For
                                            // example, 50 becomes 50 + 12 = 62.
                                            unit.stats[8] = (short) (unit.stats[8] + (short) (unit.stats[8] * 25 / 100));
                                            unit.stats[7] = (short) (unit.stats[7] + (short) (unit.stats[7] * 25 / 100));
                                        }

                                        short unitClass = unit.stats[11];
                                        unit.stats[29] = GameData.skillIds[unitClass][0];
                                        unit.stats[30] = GameData.skillIds[unitClass][1];
                                        unit.stats[31] = GameData.skillIds[unitClass][2];
                                        unit.stats[19] = 3;
                                    } else {
                                        // Layer objects without stats are tracked as animations,
                                        // not as units.
                                        animations.put(unit.getId(), unit);
                                    }

                                    unit.lastTick = System.currentTimeMillis();
                                }

                                for (int index = 0; index < spawnTable.length; ++index) {
                                    // A negative first column in a spawn row means the row places
                                    // no unit.
                                    if (spawnTable[index][0] > -1) {
                                        Unit unit = (Unit) objectFactory.get(spawnTable[index][0]);
                                        // The factory unit is reused: its source coords are set
                                        // from the spawn tile before it is copied into
                                        // playerUnits.
                                        ImageSource image = unit.sprite;
                                        image.pos = findCell(terrainLayer, spawnTable[index][1]);
                                        image.params[18] = spawnTable[index][0];
                                        if (loadedSave.getChildren(spawnTable[index][0]) != null) {
                                            unit.stats[33] = loadedSave.getChildren(spawnTable[index][0])[0];
                                        }

                                        spawnUnitCopy(unit, playerUnits, (byte) 1, (short) 0, false);
                                    }
                                }
                            }

                            if (tilePairs != null) {
                                int index = tilePairs.length;

                                while (--index >= 0) {
                                    // terrainLayer.tileIds is indexed [row][column], so each pair holds
                                    // (x, y) in [0],[1] and (x, y) in [2],[3]. Each row is
                                    // replaced by the two tile values it points at. The rows then
                                    // have only two entries, so this conversion must run only once
                                    // per loaded level.
                                    short fromTile = terrainLayer.tileIds[tilePairs[index][1]][tilePairs[index][0]];
                                    short toTile = terrainLayer.tileIds[tilePairs[index][3]][tilePairs[index][2]];
                                    tilePairs[index] = new short[2];
                                    tilePairs[index][0] = fromTile;
                                    tilePairs[index][1] = toTile;
                                }
                            }

                            if (currentSprite != null) {
                                currentSprite.release();
                            }

                            currentSprite = (Sprite) resources.load((short) 224, false);
                            currentSprite.setListener(null);
                            lastSelectedId = -1;
                            mapCursor = (ImageSource) resources.load((short) 198, false);
                            mapCursor.pos = findCell(terrainLayer, (short) 26);
                            mapCursor.prepare();
                            mapCursor.controller.setOwner(null);
                            mapCursor.controller.setListener(null);
                            mapCursor.start();
                            // Asks for collection after the heavy loading, before play starts.
                            System.gc();

                            try {
                                // A failure to add the sprite is printed and loading goes on.
                                overlayLayer.addObject(mapCursor, true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Moves the sprite to its coords and restarts its animation from the
                            // first frame.
                            overlayLayer.moveTo(mapCursor, mapCursor.pos[0], mapCursor.pos[1]);
                            mapCursor.setAction(3);
                            mapCursor.frame = 0;
                            mapCursor.frameTick = 0;
                            mapCursor.lastTick = System.currentTimeMillis();
                            state = 14;
                            subState = 0;
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 26:
                    switch (subState) {
                        case 0: {
                            currentLine = 0;
                            if (scriptDialogs[scriptStep][3] > 0) {
                                currentSprite = (Sprite) resources.load(scriptDialogs[scriptStep][3], false);
                                currentSprite.setListener(null);
                            } else {
                                currentSprite = null;
                            }
                            panelPos = new int[2][2];
                            panelSize = new int[2][2];
                            panelPos[0][0] = 4;
                            panelPos[0][1] = 4;
                            // a script line may come without a portrait
                            panelSize[0][0] = currentSprite != null ? currentSprite.getWidth() : 0;
                            panelSize[0][1] = currentSprite != null ? currentSprite.getHeight() : 0;
                            panelSize[1][0] = display.getWidth() - 8;
                            // The text box gets the space under the portrait, less margins, one
                            // font line and 3 pixels. With no portrait the height term is 0.
                            panelSize[1][1] = display.getHeight() - panelSize[0][1] - 8 - 4 - font.lineHeight - 3;
                            panelPos[1][0] = 4;
                            panelPos[1][1] = panelSize[0][1] + 8;

                            textBuffer = new StringBuffer();
                            resources.loadText(scriptDialogs[scriptStep][2], false, textBuffer);
                            splitLines(textBuffer.toString().trim());

                            // Six lines per page, rounded up, as in state 22.
                            pageCount = lines.length / 6;
                            if (lines.length % 6 != 0) {
                                ++pageCount;
                            }

                            textPages = new StringBuffer[pageCount][6];
                            int page = 0;
                            int line = 0;

                            while (page * 6 + line < lines.length) {
                                if (line < 6) {
                                    textPages[page][line] = lines[page * 6 + line];
                                    ++line;
                                } else {
                                    line = 0;
                                    ++page;
                                }
                            }

                            stateTimer = System.currentTimeMillis();
                            setState(26, 1, false);
                            break;
                        }
                        case 1:
                            // The per-page delay comes from column 4 of the script row.
                            if (stateTimer + scriptDialogs[scriptStep][4] < System.currentTimeMillis()) {
                                if (currentLine < textPages.length - 1) {
                                    ++currentLine;
                                    stateTimer = System.currentTimeMillis();
                                } else {
                                    setState(26, 2, false);
                                }
                            }
                            break;
                        case 2:
                            currentSprite = null;
                            textBuffer = null;
                            currentLine = 0;
                            scriptInterrupted = false;
                            // Columns 0 and 1 of the script row give where the script continues.
                            continueScript(scriptDialogs[scriptStep][0], scriptDialogs[scriptStep][1]);
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    switch (subState) {
                        case 0: {
                            lines = new StringBuffer[4];
                            lines[0] = new StringBuffer();
                            lines[1] = new StringBuffer();
                            lines[2] = new StringBuffer();
                            lines[3] = new StringBuffer();
                            resources.loadText((short) 209, true, lines[0]);
                            resources.loadText((short) 210, true, lines[1]);
                            resources.loadText((short) 221, true, lines[2]);
                            resources.loadText((short) 215, true, lines[3]);
                            short textHeight = textFont.lineHeight;
                            short charWidth = textFont.charWidth;
                            panelPos = new int[5][];
                            panelSize = new int[6][];
                            int index = panelPos.length;

                            while (--index >= 0) {
                                panelPos[index] = new int[2];
                            }

                            index = panelSize.length;

                            while (--index >= 0) {
                                panelSize[index] = new int[2];
                            }

                            centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, boxWidth, boxHeight);
                            panelPos[0][0] = origin[0];
                            panelPos[0][1] = origin[1];
                            panelSize[0][0] = boxWidth;
                            panelSize[0][1] = boxHeight;
                            scratchY = boxHeight >> 3;
                            panelSize[1][0] = lines[0].length() * charWidth;
                            panelSize[1][1] = textHeight;
                            centerBox(panelPos[0], panelSize[0], panelSize[1][0], panelSize[1][1]);
                            panelPos[1][0] = origin[0];
                            panelPos[1][1] = origin[1];
                            panelSize[2][0] = lines[1].length() * charWidth;
                            panelSize[2][1] = textHeight;
                            centerBox(panelPos[0], new int[]{panelSize[0][0], panelSize[0][1] >> 1}, panelSize[2][0], panelSize[2][1]);
                            panelPos[2][0] = origin[0];
                            panelPos[2][1] = origin[1];
                            panelSize[3][0] = lines[2].length() * charWidth;
                            panelSize[3][1] = textHeight;
                            centerBox(new int[]{panelPos[0][0], panelPos[0][1] + scratchY * 5}, new int[]{panelSize[0][0], panelSize[0][1] >> 2},
                                    panelSize[3][0], panelSize[3][1]);
                            panelPos[3][0] = origin[0];
                            panelPos[3][1] = origin[1];
                            panelSize[4][0] = lines[3].length() * charWidth;
                            panelSize[4][1] = textHeight;
                            centerBox(new int[]{panelPos[0][0], panelPos[0][1] + scratchY * 6}, new int[]{panelSize[0][0], panelSize[0][1] >> 2},
                                    panelSize[4][0], panelSize[4][1]);
                            panelPos[4][0] = origin[0];
                            panelPos[4][1] = origin[1];
                            panelSize[5][1] = (textHeight >> 1) - (icons[1].getHeight() >> 1);
                            pageIndex = 0;
                            stateTimer = System.currentTimeMillis();
                            setState(27, 1, false);
                            break;
                        }
                        case 1:
                            // The end screen stays up for at least 5 seconds.
                            if (System.currentTimeMillis() > stateTimer + 5000L) {
                                switch (gameMode) {
                                    case 1:
                                        setState(27, 2, false);
                                        break;
                                    case 2: {
                                        textBuffer = new StringBuffer("rsx");
                                        // listRecordStores returns null when the MIDlet has no
                                        // record stores.
                                        String[] storeNames = RecordStore.listRecordStores();
                                        if (storeNames != null) {
                                            int index = storeNames.length;

                                            while (--index >= 0) {
                                                if (storeNames[index].equals(textBuffer.toString())) {
                                                    try {
                                                        // A delete failure is only printed, and the flow
                                                        // still returns to state 2.
                                                        RecordStore.deleteRecordStore(textBuffer.toString());
                                                    } catch (RecordStoreNotFoundException e) {
                                                        e.printStackTrace();
                                                    } catch (RecordStoreException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }

                                        resetState();
                                        changeState(2);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 28:
                    switch (subState) {
                        case 0: {
                            // Uses the first element of each queue. Both queues must be non-empty
                            // here.
                            Unit learner = (Unit) pendingArgs.firstElement();
                            short skillId = ((Short) pendingSkillIds.firstElement()).shortValue();
                            StringBuffer nameBuffer = new StringBuffer();
                            pageIndex = skillId;
                            textPages = new StringBuffer[3][];
                            textBuffer = new StringBuffer();
                            resources.loadText((short) 213, false, textBuffer);
                            textBuffer.insert(0, "*");
                            resources.loadText(learner.stats[27], true, nameBuffer);
                            textBuffer.insert(0, nameBuffer.toString());
                            splitLines(textBuffer.toString());
                            int count = lines.length;
                            textPages[0] = new StringBuffer[count];
                            int index = count;

                            while (--index >= 0) {
                                textPages[0][index] = new StringBuffer(lines[index].toString());
                            }

                            resources.loadText((short) 214, false, textBuffer);
                            textBuffer.insert(0, "*");
                            resources.loadText(learner.stats[27], true, nameBuffer);
                            textBuffer.insert(0, nameBuffer.toString());
                            textBuffer.append("*");
                            StringBuffer skillName = new StringBuffer();
                            resources.loadText(GameData.actionTable[skillId][1], false, skillName);
                            textBuffer.append(skillName.toString());
                            splitLines(textBuffer.toString());
                            count = lines.length;
                            textPages[1] = new StringBuffer[count];
                            index = count;

                            while (--index >= 0) {
                                textPages[1][index] = new StringBuffer(lines[index].toString());
                            }

                            resources.loadText(GameData.actionTable[skillId][3], false, textBuffer);
                            splitLines(textBuffer.toString());
                            count = lines.length;
                            textPages[2] = new StringBuffer[count];
                            index = count;

                            while (--index >= 0) {
                                textPages[2][index] = new StringBuffer(lines[index].toString());
                            }

                            lines = textPages[0];
                            // Each of the three pages is shown for 2.5 seconds. Sub-state 3 adds
                            // one more wait before cleanup.
                            stateTimer = System.currentTimeMillis() + 2500L;
                            setState(28, 1, false);
                            break;
                        }
                        case 1:
                            if (System.currentTimeMillis() - stateTimer > 0) {
                                lines = textPages[1];
                                stateTimer = System.currentTimeMillis() + 2500L;
                                setState(28, 2, false);
                            }
                            break;
                        case 2:
                            if (System.currentTimeMillis() - stateTimer > 0) {
                                lines = textPages[2];
                                stateTimer = System.currentTimeMillis() + 2500L;
                                setState(28, 3, false);
                            }
                            break;
                        case 3:
                            if (System.currentTimeMillis() - stateTimer > 0) {
                                stateTimer = System.currentTimeMillis() + 2500L;
                                setState(28, 4, false);
                            }
                            break;
                        case 4:
                            // The heads of the three queues describe one event, so they are
                            // removed together to stay aligned.
                            pendingTypes.removeElementAt(0);
                            pendingArgs.removeElementAt(0);
                            pendingSkillIds.removeElementAt(0);
                            lines = null;
                            textPages = null;
                            // Returns to the state saved before this event was shown.
                            setState(returnState, returnSubState, false);
                            break;
                        default:
                            break;
                    }
                    break;
                case 29:
                    switch (subState) {
                        case 0:
                            switch (gameMode) {
                                case 1:
                                    textBuffer = new StringBuffer();
                                    resources.loadText(actionCode, false, textBuffer);
                                    break;
                                case 2:
                                    textBuffer = new StringBuffer();
                                    resources.loadText((short) 7, false, textBuffer);
                                    break;
                                default:
                                    break;
                            }

                            splitLines(textBuffer.toString());
                            resources.loadText((short) 219, false, textBuffer);
                            setupLayout(4, 4, display.getWidth() - 8, display.getHeight() - 8 - font.lineHeight - 3);
                            setState(29, 1, false);
                            break;
                        case 1:
                            // Music is restarted only when it is not already playing.
                            if (soundSetting == 0 && music.getState() != Player.STARTED) {
                                playMusic(1);
                            }

                            // Same deadline test as state 24/1.
                            if (stateTimer > System.currentTimeMillis()) {
                                setState(29, 2, false);
                            }
                            break;
                        case 2:
                            if (gameMode == 1) {
                                switch (levelIndex) {
                                    case 2:
                                        actionCode = 3;
                                        saveGame();
                                        setState(24, 3, false);
                                        break;
                                    case 5:
                                        actionCode = 6;
                                        saveGame();
                                        setState(24, 3, false);
                                        break;
                                    default:
                                        resetState();
                                        changeState(2);
                                        break;
                                }
                            } else {
                                textBuffer = new StringBuffer("rsx");
                                String[] storeNames = RecordStore.listRecordStores();
                                if (storeNames != null) {
                                    int index = storeNames.length;

                                    while (--index >= 0) {
                                        if (storeNames[index].equals(textBuffer.toString())) {
                                            try {
                                                RecordStore.deleteRecordStore(textBuffer.toString());
                                            } catch (RecordStoreNotFoundException e) {
                                                e.printStackTrace();
                                            } catch (RecordStoreException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                }

                                resetState();
                                changeState(2);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            // The display is refreshed after every pass. The 10 ms sleep yields the thread.
            display.flush();

            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Reached once running is cleared, as in state 12/2.
        midlet.quit();
    }
	
	
	// Runs the script action at scriptStep, then moves on to the next script step.
	private boolean executeCurrentAction() {
		
		short[] act = actions[scriptStep];

		Unit unit = null;
		Unit anchorUnit = null;
		short newId = 0;
		switch (act[2]) {
		case 0: 
			unit = findUnitByLevelId(act[3]);
			if (unit != null) {
				// The unit's effect piece is released and unmapped before the unit is detached, so
				// no effect entry outlives its unit.
				PackedCoords tile = (PackedCoords)sideMarkers.get(unit.getId());
				overlayLayer.removeById(tile.getId());
				sideMarkers.remove(unit.getId());
				detachUnit(unit);
				moveCursorTo(cursorPos);
			}
			break;
		case 1: 
			anchorUnit = findUnitByLevelId(act[4]);
			if (anchorUnit != null) {
				Unit template = (Unit)objectFactory.get(act[3]);
				ImageSource image = template.sprite;
				image.pos = findFreeTile(anchorUnit.pos);
				newId = spawnUnitCopy(template, playerUnits, (byte)1, image.params[1], false);
				template = null; 
				image = null; 
				anchorUnit = null; 

				playerQueue.addElement(new Short(newId));
				// Clearing movePath makes continueScript take the no-steps-left branch at the next
				// step.
				movePath = null;
			}
			break;
		case 2:          
			short targetTileId = act[4];
			unit = (Unit)objectFactory.get(act[3]);
			ImageSource image = unit.sprite;            
			image.pos = findCell(unitLayer, targetTileId);
			image.params[18] = unit.stats[18];            
			newId = spawnUnitCopy(unit, neutralUnits, (byte)4, image.params[1], false);
			neutralQueue.addElement(new Short(newId));
			break;
		case 3:
			short tileCode = act[4]; 
			TileGraph objects = unitLayer.objects;
			int j = objects.count;
			while (--j >= 0) {
				PackedCoords tile = (PackedCoords)objects.items[j];
				if (tile != null) {
					short code = unitLayer.tiles[tile.pos[1]][tile.pos[0]];                
					if (code == tileCode) unitLayer.removeObject(tile);
				}
			}
			break;
		case 4: 
			scriptInterrupted = true;
			boolean overflow = false;
			switch (gameMode) {
			case 1:
				actionCode = act[3];
				break;
			case 2:
				// In mode 2 each such action takes the next roll; when no rolls are left, state 29
				// is entered instead of saving.
				if (xtimeRound < xtimeLevels.length - 1) {
					xtimeRound++;
					actionCode = xtimeLevels[xtimeRound];
				} else overflow = true;
				break;
			}
			if (overflow) { 
				setState(29, 0, false);
			}
			else { 
				saveGame();
				setState(24, 3, false);
			}
			// Cases 4 and 6 return here and skip continueScript, since they have already changed
			// state.
			return true;
		case 5: 
			anchorUnit = findUnitByLevelId(act[4]);
			if (anchorUnit != null) {
				Unit template = (Unit)objectFactory.get(act[3]);
				image = template.sprite;
				image.pos = findFreeTile(anchorUnit.pos);
				image.params[18] = template.stats[18];
				newId = spawnUnitCopy(template, neutralUnits, (byte)4, image.params[1], false);
				template = null; 
				image = null; 
				anchorUnit = null; 

				// Inserted at the front, so this unit is handled before those queued earlier.
				neutralQueue.insertElementAt(new Short(newId), 0);
				movePath = null;
			}
			break;
		case 6: 
			scriptInterrupted = true;
			actionCode = act[3];
			setState(29, 0, false);
			return true;
		case 7: 
			unit = findUnitByLevelId(act[4]);
			if (unit != null) {
				// Experience is granted only up to the target experience in act[3]; a unit already at
				// or above it gains nothing.
				int xpGain = act[3] - unit.stats[33];
				if (xpGain > 0) {
					advanceExperience(unit, xpGain, false);
				}
			}
			break;
		case 8: 
			short effectType = act[3]; 
			int n = 0;
			if (playerUnits.count > 0) {
				Object[] v = playerUnits.items;
				n = playerUnits.count;
				while (--n >= 0) {
					Unit u = (Unit)v[n];
					short piece = unitKeys.getChildren(u.getId())[0];
					addEffect(effectType, (short)-1, piece, null);
				}
			}
			if (neutralUnits.count > 0) {
				Object[] v = neutralUnits.items;
				n = neutralUnits.count;
				while (--n >= 0) {
					Unit u = (Unit)v[n];
					short piece = unitKeys.getChildren(u.getId())[0];
					addEffect(effectType, (short)-1, piece, null);
				}
			}
			break;
		case 9: 
			effectType = act[3]; 
			unit = findUnitByLevelId(act[4]);
			// No null check: the script must name a unit that exists, or getId() throws.
			short piece = unitKeys.getChildren(unit.getId())[0];
			addEffect(effectType, (short)-1, piece, null);
			break;
		case 10: 
			addEffect(act[3], (short)-1, 
					unitKeys.getChildren(activeUnit.getId())[0], null);
			break;
		}
		return continueScript(act[0], act[1]);
	}
	
	// Searches player, enemy and neutral units for the one whose stats[18] equals id.
	private final Unit findUnitByLevelId(int id) {
		Object[] v = null;
		Unit u = null;
		int n = 0;
		v = playerUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		v = enemyUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		v = neutralUnits.items;
		n = v.length;
		while (--n >= 0) {
			u = (Unit)v[n];
			if (u != null && id == u.stats[18]) return u;
		}
		return null;
	}
	
	/**
	 * A trigger record holds [next kind, next index, test kind, test arg]; when the test passes,
	 * the next step runs as in continueScript.
	 */
	private boolean evaluateTrigger(Unit unit, short triggerIndex) {

		boolean triggered = false;

		switch (scriptTests[triggerIndex][2]) {
		case 0: 
			if (activeUnit.stats[11] == scriptTests[triggerIndex][3]) triggered = true;
			break;
		case 1:             
			if (listCodeOf(unitKeys.getChildren(activeUnit.getId())[0]) == scriptTests[triggerIndex][3]) triggered = true;
			break;
		case 2:
			if (neutralUnits.count == 0) triggered = true;
			break;
		case 3:
			Unit obj = findUnitByLevelId(scriptTests[triggerIndex][3]);            
			if (obj != null) {                
				short pieceId = unitKeys.getChildren(obj.getId())[0];
				if (listCodeOf(pieceId) == 4) triggered = true;
			}            
			break;
		}

		if (triggered) {
			switch (scriptTests[triggerIndex][0]) {
			case 2: 
				scriptStep = scriptTests[triggerIndex][1];
				scriptInterrupted = true;
				setState(26, 0, false); 
				break;
			case 3: 
				scriptStep = scriptTests[triggerIndex][1];
				return executeCurrentAction();
			case 7: 
				// Kind 7 chains to another trigger; a chain that loops back on itself recurses
				// without end.
				return evaluateTrigger(unit, scriptTests[triggerIndex][1]); 
			}
			return true;
		}
		return false;
	}

	// Reads a level file: header, attack pairs, then the tables for the current game mode.
	private void loadLevel(String fileName) {

		short version = 0;
		InputStream fileInput = this.getClass().getResourceAsStream(fileName);
		DataInputStream dataInput = new DataInputStream(fileInput);
		short count = 0;
		int i = 0;

		if (fileInput != null) {
			try {
				// Each field is read only while bytes remain, so a short file leaves the rest of
				// the fields at their defaults instead of throwing, except where a read is
				// unguarded.
				if (dataInput.available() > 0) dataInput.readShort();
				if (dataInput.available() > 0) version = dataInput.readShort();
				// The header grows by version: version 1 adds a backdrop id, 2 adds a coloring id,
				// 3 adds introTextId and titleTextId, and each version carries all earlier fields.
				if (version > 0) {
					short backgroundId = dataInput.readShort();
					backdrop = (Backdrop)resources.load(backgroundId, false);
				}                
				if (version > 1) {                    
					short coloringId = dataInput.readShort();
				}
				if (version > 2) {                    
					if (dataInput.available() > 0) introTextId = dataInput.readShort();
					if (dataInput.available() > 0) titleTextId = dataInput.readShort();
				} 

				if (dataInput.available() > 0) dataInput.readShort();
				if (dataInput.available() > 0) {
					count = dataInput.readShort();
					tilePairs = new short[count][];
					tilePairTimes = new long[count][];
					for (i = 0; i < count; i++) {
						tilePairs[i] = new short[5];
						tilePairTimes[i] = new long[2];
						if (dataInput.available() > 0) tilePairs[i][0] = dataInput.readShort();
						if (dataInput.available() > 0) tilePairs[i][1] = dataInput.readShort();
						if (dataInput.available() > 0) tilePairs[i][2] = dataInput.readShort();
						if (dataInput.available() > 0) tilePairs[i][3] = dataInput.readShort();
						// Only the first four attack-pair slots and the first spawn time are
						// filled from the file; tilePairs[i][4] and tilePairTimes[i][1] start at
						// zero.
						if (dataInput.available() > 0) tilePairTimes[i][0] = dataInput.readShort();
					}
				}                

				if (gameMode == 1) {                    
					if (dataInput.available() > 0) {                        
						short startKind = dataInput.readShort();
						// The file stores this index one-based, so subtracting 1 gives a
						// zero-based value; a stored 0 becomes -1.
						short startIndex = (short)(dataInput.readShort() - 1);
						if (startKind > 0) {
							enqueueAction(startKind, new Short(startIndex), null);
						}
					}
					if (dataInput.available() > 0) {                        
						short dataId = dataInput.readShort();
					}

					short[][] box = null;
					if (dataInput.available() > 0) {                        
						box = new short[dataInput.readShort()][];
						spawnTable = new short[box.length][2];
					}
					// When the level data ends before the spawn count, box stays null and this
					// loop throws on box.length; the count must be present in mode 1.
					for (i = 0; i < box.length; i++) {
						if (dataInput.available() > 0) spawnTable[i][0] = dataInput.readShort();
						if (dataInput.available() > 0) spawnTable[i][1] = dataInput.readShort();
					}

					if (dataInput.available() > 0) {                        
						short nameId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						triggerTable = new TileGraph(true, false);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {                                
								id = dataInput.readShort();
								short[] rec = new short[3];
								if (dataInput.available() > 0) rec[0] = dataInput.readShort();
								if (dataInput.available() > 0) rec[1] = dataInput.readShort();
								// Stored one-based like the other link fields, so a stored 0
								// becomes -1.
								if (dataInput.available() > 0) rec[2] = (short)(dataInput.readShort() - 1);
								triggerTable.putShorts(id, rec);
							}
						}
					}

					if (dataInput.available() > 0) {                        
						short borderId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						scriptDialogs = new short[dataInput.readShort()][];
						for (i = 0; i < scriptDialogs.length; i++) {
							scriptDialogs[i] = new short[5];
							if (dataInput.available() > 0) scriptDialogs[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) scriptDialogs[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) scriptDialogs[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) scriptDialogs[i][3] = dataInput.readShort();
							if (dataInput.available() > 0) scriptDialogs[i][4] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short bodyId = dataInput.readShort();
					}
					if (dataInput.available() > 0) {
						scriptTests = new short[dataInput.readShort()][];
						for (i = 0; i < scriptTests.length; i++) {
							scriptTests[i] = new short[4];
							if (dataInput.available() > 0) scriptTests[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) scriptTests[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) scriptTests[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) scriptTests[i][3] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short drawFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {
						actions = new short[dataInput.readShort()][];
						for (i = 0; i < actions.length; i++) {
							actions[i] = new short[5];
							if (dataInput.available() > 0) actions[i][0] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][1] = (short)(dataInput.readShort() - 1);
							if (dataInput.available() > 0) actions[i][2] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][3] = dataInput.readShort();
							if (dataInput.available() > 0) actions[i][4] = dataInput.readShort();
						}
					}

					if (dataInput.available() > 0) {                        
						short finishFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						eventTable = new TileGraph(true, false);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {                                
								id = dataInput.readShort();
								short[] rec = new short[4];
								// These four reads run on the strength of the one available()
								// check above, so a record cut short throws EOFException and ends
								// the whole load at the catch.
								rec[0] = dataInput.readShort();
								rec[1] = (short)(dataInput.readShort() - 1);
								rec[2] = dataInput.readShort();
								rec[3] = dataInput.readShort();
								eventTable.putShorts(id, rec);
							}
						}
					}

					if (dataInput.available() > 0) {                        
						short logicFuncID = dataInput.readShort();
					}
					if (dataInput.available() > 0) {                        
						count = dataInput.readShort();
						objectFactory = new TileGraph(false, true);
						short id = 0;
						for (i = 0; i < count; i++) {
							if (dataInput.available() > 0) {
								id = dataInput.readShort();
								objectFactory.put(id, new Integer(0));
							}
						}
					}
				}
				else if (gameMode == 2) {
					// Mode 2 reads no tables from the file and builds the spawn table from
					// deployIds, so deployIds must be set before loading in this mode.
					spawnTable = new short[deployIds.length][2];
					i = deployIds.length;
					while (--i >= 0) {
						spawnTable[i][0] = deployIds[i];
						// Math.abs of the remainder keeps the index in 0..spawnTypes.length-1;
						// nextInt() % n lies strictly between -n and n, so abs cannot reach n.
						spawnTable[i][1] = (short)Math.abs(random.nextInt() % GameData.spawnTypes.length);
					}
				}

			}
			catch (IOException exception) {
				exception.printStackTrace();
			} finally {
				try {
					dataInput.close();
				} catch (IOException exception) {
					exception.printStackTrace();
				}
			}

		}

	}

	/**
	 * t selects how the script goes on: 2 hands off to state 26, 3 runs actions[index] at once, 7
	 * tests trigger cells[index]; any other value falls through to the default state change below.
	 */
	private boolean continueScript(short kind, short index) {

		boolean processed = false;

		switch (kind) {
		case 2: 
			scriptStep = index;
			scriptInterrupted = true;
			processed = true;
			setState(26, 0, false); 
			break;
		case 3: 
			scriptStep = index;
			processed = true;
			return executeCurrentAction();
		case 7: 
			processed = evaluateTrigger(null, index); 
			break;
		}
		
		if (!processed) {
			if (activeUnit != null) {
				// An active unit whose stats[0] is zero sends play to the queued nextState and
				// nextSubState instead of the next map step.
				if (activeUnit.stats[0] == 0) 
					setState(nextState, nextSubState, false);
				else {
					// While the active unit still has steps left in movePath, its sprite is reloaded and
					// the follow-up state depends on savedState; once the steps run out, state 15/10
					// follows.
					if (movePath != null && activeUnit.waypoint < movePath.length) {
						// The previous sprite is disposed before it is replaced, so only one is
						// held at a time.
						if (currentSprite != null) 
							currentSprite.release();
						currentSprite = (Sprite)resources.load(
								GameData.portraitIds[activeUnit.stats[11]], false);
						currentSprite.setListener(null); 
						switch (savedState) {
						default:
							setState(15, 2, false);
							break;
						case 16: 
							setState(16, 3, false);
							break;
						case 18: 
							setState(15, 6, false);
							break;
						}
					}
					else {
						setState(15, 10, false); 
					}
				}
			}
			else setState(15, 0, false); 
		}
		// Always returns true, whether or not a script step was processed.
		return true;
	}

	// Refreshes an existing effect of this type on bearerId, or registers a new one.
	private final short addEffect(int effectType, short casterId, 
			short bearerId, Short value) {
		
		short[] ids = actionTypes.keysWithValue((short)effectType);
		int sz = 0;
		if (ids != null) sz = ids.length;
		boolean matchFound = false;
		int i = 0;
		for (i = 0; i < sz; i++) {
			if (actionBearers.getChildren(ids[i])[0] == bearerId) {                
				actionValues.remove(ids[i]);
				if (value != null) 
					actionValues.set(ids[i], value);                
				actionDurations.remove(ids[i]);
				actionDurations.put(ids[i], GameData.actionTable[effectType][8]);
				matchFound = true;
			}
		}
		
		short[] v = unitKeys.keysWithValue(bearerId);
		if (v != null && !matchFound) {
			
			
			// Slot ids come from a short counter that only grows, so after 32767 new effects it
			// wraps to negative ids.
			lastEffectId++;
			effectIds.addElement(new Short(lastEffectId));
			
			actionTypes.put(lastEffectId, (short)effectType);
			actionDurations.put(lastEffectId, GameData.actionTable[effectType][8]);
			actionDecrements.put(lastEffectId, GameData.actionTable[effectType][9]);
			actionMagnitudes.put(lastEffectId, GameData.actionTable[effectType][7]);
			actionCasters.put(lastEffectId, casterId);
			actionBearers.put(lastEffectId, bearerId);        
			if (value != null) 
				actionValues.set(lastEffectId, value);
		}
		
		ids = null;
		Unit unit = null;        

		switch (effectType) {
		case 1: 
			// The stat bonus is added only when the effect is new, so refreshing it does not stack
			// the bonus.
			if (!matchFound) {
				unit = getUnitById(bearerId);
				if (unit != null) {
					unit.stats[26] += GameData.actionTable[1][7];
					unit.stats[5] += GameData.actionTable[1][7];
				}
			}
			break;
		// Types 26 and 27 exclude each other: adding one removes the other from the same source.
		case 26: 
			sz = 0;
			ids = actionTypes.keysWithValue((short)27); 
			if (ids != null) sz = ids.length;
			i = sz;
			// Walks backward because removeEffect changes the effect tables while the loop runs.
			while (--i >= 0) {
				if (actionBearers.getChildren(ids[i])[0] == bearerId) 
					removeEffect(ids[i]);
			}
			break;
		case 27: 
			sz = 0;
			ids = actionTypes.keysWithValue((short)26); 
			if (ids != null) sz = ids.length;
			i = sz;
			while (--i >= 0) {
				if (actionBearers.getChildren(ids[i])[0] == bearerId) 
					removeEffect(ids[i]);
			}
			break;
		default:
			break;
		}

		if (activeUnit != null && bearerId == unitKeys.getChildren(
				activeUnit.getId())[0])
			slideInIcon((short)effectType, (short)1); 
		else {
			if (bearerId == getUnitIdAt((byte)cursorPos[0], (byte)cursorPos[1])) 
				slideInIcon((short)effectType, (short)2); 
			else 
				slideInIcon((short)effectType, (short)2);
		}
		return lastEffectId;
	}

	/**
	 * Removes the slot from every effect table and from effectIds, so no table keeps a stale
	 * entry.
	 */
	private final void removeEffect(short actionId) {        
		actionTypes.remove(actionId);
		actionDurations.remove(actionId);
		actionDecrements.remove(actionId);
		actionMagnitudes.remove(actionId);
		actionCasters.remove(actionId);
		actionBearers.remove(actionId);
		for (int i = 0; i < effectIds.size(); i++) {
			if (actionId == ((Short)effectIds.elementAt(i)).shortValue()) {                
				// Stops after the first match; ids are unique, so only one entry is ever removed.
				effectIds.removeElement(effectIds.elementAt(i));
				break;
			}
		}
		actionValues.remove(actionId);        
	}


    private final int resolveAttack(Unit attacker, Unit defender) {
        int roll = random.nextInt();
        // The spread is stats[7] minus stats[8]; if they are equal the modulo divides by zero and
        // throws ArithmeticException. Example: stats 12 and 8, roll -7 gives abs(-7 % 4) + 8 = 11.
        int damage = Math.abs(roll % (attacker.stats[7] - attacker.stats[8])) + attacker.stats[8];
        // The same roll drives the miss, critical and case 20 checks, so those outcomes are
        // correlated with the base damage value.
        int absRoll = Math.abs(roll % 100);
        // Rolls of 5 or less miss, rolls of 95 or more hit 40% harder.
        if (absRoll <= 5) {
            return 0;
        }
        if (absRoll >= 95) {
            // Integer math: base 11 becomes 11 + 440 / 100 = 15.
            damage += damage * 40 / 100;
        }
        // getChildren is indexed with [0] without a null check, so the defender must already have an
        // entry in unitKeys.
        short[] defenderEffects = actionBearers.keysWithValue(unitKeys.getChildren(defender.getId())[0]);
        if (defenderEffects != null) {
            for (int index = 0; index < defenderEffects.length; index++) {
                // Only effects with a positive count in actionDurations apply; cases 2 and 7 use up
                // one count per hit, so the effect lapses when it reaches zero.
                if (actionDurations.getChildren(defenderEffects[index])[0] > 0) {
                    switch (actionTypes.getChildren(defenderEffects[index])[0]) {
                        case 2:
                            {
                                short percent = actionMagnitudes.getChildren(defenderEffects[index])[0];
                                // Example: 20 damage with percent 25 leaves 20 - 500 / 100 = 15.
                                damage -= damage * percent / 100;
                                short stacks = actionDurations.getChildren(defenderEffects[index])[0];
                                actionDurations.remove(defenderEffects[index]);
                                actionDurations.put(defenderEffects[index], (short) (stacks - 1));
                                break;
                            }
                        case 6:
                            // The multiplier comes from GameData, and the effect is removed after
                            // one use.
                            damage *= GameData.actionTable[6][7];
                            removeEffect(defenderEffects[index]);
                            break;
                        case 7:
                            {
                                short percent = actionMagnitudes.getChildren(defenderEffects[index])[0];
                                short factor = GameData.actionTable[7][7];
                                short stacks;
                                damage -= damage * percent / 100;
                                // The attacker takes a factor-percent share of the already reduced
                                // damage, passing a null attacker so no experience is granted for
                                // it.
                                damageUnit(attacker, damage * factor / 100);
                                stacks = actionDurations.getChildren(defenderEffects[index])[0];
                                actionDurations.remove(defenderEffects[index]);
                                actionDurations.put(defenderEffects[index], (short) (stacks - 1));
                                break;
                            }
                        case 17:
                            // The attacker takes the full current damage, and the defender still
                            // takes it too further down.
                            damageUnit(attacker, damage);
                            break;
                        case 20:
                            // Reuses the original roll, so this check is tied to the miss and
                            // critical thresholds above.
                            if (Math.abs(roll % 100) <= GameData.actionTable[20][7]) {
                                damage = 0;
                            }
                            break;
                        case 23:
                            damage *= GameData.actionTable[23][7];
                            removeEffect(defenderEffects[index]);
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Styles 1 and 2 are reduced by defender stat 4, styles 3 and 4 by stat 3; any other style
        // ignores defence.
        short attackStyle = attacker.stats[10];
        if (attackStyle != 1 && attackStyle != 2) {
            if (attackStyle == 3 || attackStyle == 4) {
                damage -= defender.stats[3];
                if (damage < 0) {
                    return 0;
                }
            }
        } else {
            damage -= defender.stats[4];
            if (damage < 0) {
                return 0;
            }
        }
        // Damage is applied before the on-hit effects below, so an effect still fires even if this
        // hit killed the defender.
        applyDamage(attacker, defender, damage);
        if (unitKeys.getChildren(attacker.getId()) != null && unitKeys.getChildren(defender.getId()) != null && attacker.stats[9] != 0) {
            switch (attacker.stats[9]) {
                case 1:
                    {
                        addEffect(1, unitKeys.getChildren(attacker.getId())[0], unitKeys.getChildren(defender.getId())[0], null);
                        break;
                    }
                case 4:
                    {
                        // The dealt damage is cast to short for the effect argument, so values
                        // above 32767 would wrap.
                        addEffect(4, unitKeys.getChildren(attacker.getId())[0], unitKeys.getChildren(defender.getId())[0], new Short((short) damage));
                        break;
                    }
                case 24:
                    {
                        addEffect(24, unitKeys.getChildren(attacker.getId())[0], unitKeys.getChildren(defender.getId())[0], new Short((short) damage));
                        break;
                    }
                default:
                    break;
            }
        }
        if (isHidden(attacker)) {
            removeEffect((short) scratchY);
        }
        return damage;
    }

    public void begin(int total) {
        this.progressTotal = total;
    }

    public void advance(int index) {
        this.progressValue = index;
        display.flush();
    }

    private final void fillScreen(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, display.getWidth(), display.getHeight());
    }

    public final void centerOn(int width, int height) {
        centerBox(new int[]{0, 0}, new int[]{display.getWidth(), display.getHeight()}, width, height);
    }

    private final void centerBox(int[] pos, int[] size, int width, int height) {
        // Keeps the box centred inside pos and size; shifts halve each side, so odd sizes round
        // down. Example: size 240, width 100 gives 120 - 50 = 70.
        origin[0] = pos[0] + (size[0] >> 1) - (width >> 1);
        origin[1] = pos[1] + (size[1] >> 1) - (height >> 1);
    }

    private void changeState(int newState) {
        short[][] entries = null;
        int skipStateUpdate = 0;
        // The state left, read before state 13 stands in for it while texts load.
        int previousState = this.state;
        switch (newState) {
            case 2:
                {
                    // Five fixed menu entries, plus one first entry when a save record exists.
                    short count = 5;
                    boolean hasSave = hasSaveRecord();
                    if (hasSave) {
                        count++;
                    }
                    entries = new short[count][];
                    int idx = 0;
                    if (hasSave) {
                        entries[idx] = new short[2];
                        entries[idx][0] = 8;
                        entries[idx][1] = 11;
                        idx++;
                    }
                    entries[idx] = new short[2];
                    entries[idx][0] = 27;
                    entries[idx][1] = 3;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 26;
                    entries[idx][1] = 4;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 21;
                    entries[idx][1] = 5;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 2;
                    entries[idx][1] = 6;
                    idx++;
                    entries[idx] = new short[2];
                    entries[idx][0] = 17;
                    entries[idx][1] = 12;
                    idx++;
                    // Each entry pairs a text id in column 0 with a value in column 1 for later
                    // use by the menu.
                    menuItems = entries;
                    break;
                }
            case 3:
                entries = GameData.gameTypeMenu;
                break;
            case 4:
                entries = GameData.optionsMenu;
                textPages = new StringBuffer[entries.length][2];
                for (int row = 0; row < textPages.length; row++) {
                    for (int col = 0; col < 2; col++) {
                        textBuffer = new StringBuffer();
                        resources.loadText(GameData.optionTextIds[row][col], true, textBuffer);
                        textPages[row][col] = textBuffer;
                    }
                }
                break;
            case 5:
                skipStateUpdate = 1;
                // States 5 and 12 go through setState, which sets state and subState itself, so
                // the bookkeeping below must be skipped for them.
                setState(5, 0, true);
                break;
            case 6:
                {
                    resources.loadText((short) 3, false, textBuffer);
                    splitLines(textBuffer.toString());
                    centerOn(boxWidth, boxHeight);
                    setupLayout(origin[0], origin[1], boxWidth, boxHeight);
                    break;
                }
            case 12:
                skipStateUpdate = 1;
                setState(12, 0, false);
                break;
            default:
                break;
        }
        if (entries != null) {
            lines = new StringBuffer[entries.length];
            // While texts load, state 13 is shown and progressTotal / progressValue act as total and
            // progress, with a repaint after each step.
            this.state = 13;
            progressTotal = entries.length;
            progressValue = 0;
            display.flush();
            for (int row = 0; row < entries.length; row++) {
                textBuffer = new StringBuffer();
                resources.loadText(entries[row][0], true, textBuffer);
                lines[row] = textBuffer;
                progressValue++;
                display.flush();
            }
        }
        if (skipStateUpdate != 1) {
            // Returning to the remembered state restores its saved subState; otherwise the current
            // state and subState are saved and the new state starts at 0.
            if (savedState == newState) {
                subState = savedSubState;
            } else {
                savedState = previousState;
                savedSubState = subState;
                subState = 0;
            }
            this.state = newState;
        }
    }

    public final void drawPanel(int[] pos, int[] size, boolean showText, boolean showArrows, boolean compact, boolean redraw) {
        byte glyphHeight = textFont.lineHeight;
        byte charWidth = textFont.charWidth;
        if (redraw) {
            centerOn(panel.getWidth(), panel.getHeight());
            panel.paint(graphics, origin[0], origin[1], (byte) 0);
        }
        int width = size[0];
        int height = size[1];
        // Called only for its side effect on origin, which is overwritten by pos right away.
        centerOn(width, height);
        origin[0] = pos[0];
        origin[1] = pos[1];
        graphics.setColor(16764006);
        graphics.fillRect(origin[0], origin[1], width, height);
        graphics.setColor(3355494);
        graphics.drawRect(origin[0], origin[1], width - 1, height - 1);
        graphics.drawRect(origin[0] + 1, origin[1] + 1, width - 3, height - 3);
        Sprite corner = icons[6];
        int halfW = corner.getWidth() >> 1;
        int halfH = corner.getHeight() >> 1;
        int inset = 5;
        // Each corner sprite is centred 5 pixels inside its box corner; the last argument picks
        // the drawn transform.
        corner.paint(graphics, origin[0] - halfW + inset, origin[1] - halfH + inset, (byte) 0);
        corner.paint(graphics, origin[0] - halfW + width - inset, origin[1] - halfH + inset, (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
        corner.paint(graphics, origin[0] - halfW + inset, origin[1] - halfH + height - inset, (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180);
        corner.paint(graphics, origin[0] - halfW + width - inset, origin[1] - halfH + height - inset, (byte) javax.microedition.lcdui.game.Sprite.TRANS_ROT180);
        if (showArrows) {
            Sprite arrow = icons[0];
            int arrowX = -(width >> 1);
            int arrowY = -(arrow.getHeight() >> 1);
            // While key 4 is held the left arrow sits 3 pixels in instead of 5 when compact; while
            // key 6 is held the right arrow does the same.
            if (compact && heldKey == 4) {
                arrowX += 3;
            } else {
                arrowX += 5;
            }
            origin[0] = pos[0] + (size[0] >> 1);
            origin[1] = pos[1] + (size[1] >> 1);
            arrow.paint(graphics, origin[0] + arrowX, origin[1] + arrowY, (byte) javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
            int rightX;
            if (compact && heldKey == 6) {
                rightX = (width >> 1) - arrow.getWidth() - 3;
            } else {
                rightX = (width >> 1) - arrow.getWidth() - 5;
            }
            arrow.paint(graphics, origin[0] + rightX, origin[1] + arrowY, (byte) 0);
        }
        if (showText) {
            // subState must be a valid index into lines.
            centerOn(charWidth * lines[subState].length(), glyphHeight);
            textFont.drawText(graphics, lines[subState], origin[0], origin[1], charWidth * lines[subState].length(), glyphHeight, 0, lines[subState].length(), false, 0);
        }
    }

    private final void drawCounter(int count, int total) {
        centerOn(boxWidth, boxHeight);
        drawCounterText(count, total, new int[]{origin[0], origin[1]}, new int[]{boxWidth, boxHeight});
    }

    private final void drawCounterText(int count, int total, int[] pos, int[] size) {
        // count is zero-based, so the first item shows as 1/total.
        textBuffer = new StringBuffer(new StringBuffer().append(count + 1).append("/").append(total).toString());
        // With the box's own size, centerBox just puts origin at pos.
        centerBox(pos, size, size[0], size[1]);
        textFont.drawText(graphics, textBuffer, origin[0] + 13, origin[1] + size[1] - 10, textFont.charWidth * textBuffer.length(), textFont.lineHeight, 0, textBuffer.length(), false, 0);
    }

    // Splits the text at '*' characters into separate lines.
    private final void splitLines(String text) {
        String current = "";
        int lineCount = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                lineCount++;
            }
        }
        lines = null;
        // N markers give N + 1 slots; when the text ends with '*' the last slot stays null.
        lines = new StringBuffer[lineCount + 1];
        int lineIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '*') {
                lines[lineIndex] = new StringBuffer(current);
                current = "";
                lineIndex++;
            } else {
                current = new StringBuffer().append(current).append(text.charAt(i)).toString();
            }
        }
        // This compares references, not contents; it is non-empty here only because current was
        // reassigned to a new string.
        if (current != "") {
            lines[lineIndex] = new StringBuffer(current);
        }
    }

    private static final void drawBar(Graphics graphics, int x, int y, int width, int height, int max, int value) {
        if (max > 0) {
            graphics.setColor(16764006);
            graphics.fillRect(x, y, width, height);
            graphics.setColor(3355494);
            graphics.drawRect(x, y, width, height);
            // Width is divided by max first, so the per-unit step truncates. Example: width 50,
            // max 3, value 3 fills 48 pixels.
            int fill = value * (width / max);
            graphics.setColor(3355494);
            graphics.fillRect(x + 1, y + 1, fill, height - 1);
        }
    }

    private final short spawnUnitCopy(Unit unit, TileGraph group, byte typeCode, short id, boolean bump) {
        int placed = 0;
        short newId;
        int markerIndex;
        Unit copy = new Unit(unit.sprite);
        try {
            // If addObject throws, placed stays 0 and the copy is still registered under key 0 in
            // unitKeys.
            placed = unitLayer.addObject(copy, true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The id packs the group's current size and the type code; bump adds one to that packed
        // value.
        newId = PackedCoords.pack(new byte[]{(byte) group.count, typeCode}, 0);
        if (bump) {
            newId++;
        }
        // A unit that left the group frees a count that a living unit may still hold: the next
        // count is taken until the key is free.
        while (group.get(newId) != null) {
            newId += 256;
        }
        group.put(newId, copy);
        unitKeys.put((short) placed, newId);
        unitLayer.moveTo(copy, copy.pos[0], copy.pos[1]);
        copy.sprite.setAction(3);
        copyStats(unit, copy);
        // Current values of stats 0, 16 and 21 start at their stored maximums 23, 24 and 25.
        copy.stats[0] = copy.stats[23];
        copy.stats[16] = copy.stats[24];
        copy.stats[21] = copy.stats[25];
        if (gameMode == 2) {
            copy.stats[28] = 5;
        }
        advanceExperience(copy, copy.stats[33], true);
        switch (typeCode) {
            case 1:
                markerIndex = 0;
                break;
            case 2:
                markerIndex = 1;
                break;
            case 4:
                markerIndex = 2;
                break;
            default:
                markerIndex = 3;
                break;
        }
        // Type codes other than 1, 2 and 4 get no spawn effect.
        if (markerIndex != 3) {
            placeMarker(copy, (short) markerIndex);
        }
        copy.lastTick = System.currentTimeMillis();
        return newId;
    }

    private final byte classifyAt(byte x, byte y) {
        short id = getUnitIdAt(x, y);
        if (playerUnits.get(id) != null) {
            return 1;
        }
        if (enemyUnits.get(id) != null) {
            return 2;
        }
        if (neutralUnits.get(id) != null) {
            return 4;
        }
        // Id 8 is treated as its own class even when no unit group holds it.
        if (id == 8) {
            return 8;
        }
        return 0;
    }

    private final Unit findUnit(short id) {
        if (playerUnits.get(id) != null) {
            return (Unit) playerUnits.get(id);
        }
        if (enemyUnits.get(id) != null) {
            return (Unit) enemyUnits.get(id);
        }
        if (neutralUnits.get(id) != null) {
            return (Unit) neutralUnits.get(id);
        }
        return null;
    }

    // Searches outward in growing squares until a walkable, unoccupied tile is found.
    private final short[] findFreeTile(short[] around) {
        short[] free = null;
        int radius = 0;
        while (free == null) {
            // The bound is exclusive, so at radius 0 nothing is checked and each square omits its
            // last row and column. The loop never ends if no free tile exists.
            for (int y = around[1] - radius; y < around[1] + radius; y++) {
                for (int x = around[0] - radius; x < around[0] + radius; x++) {
                    boolean walkable = isWalkable(x, y);
                    Object[] cell = unitLayer.cellAt((byte) x, (byte) y);
                    // The last matching tile in scan order wins, not the nearest. cellAt is
                    // assumed non-null here, unlike in getUnitIdAt.
                    if (walkable && cell[1] == null) {
                        free = new short[]{(short) x, (short) y};
                    }
                }
            }
            radius++;
        }
        return free;
    }

    public final void setState(int newState, int newSubState, boolean remember) {
        if (remember) {
            savedState = this.state;
            savedSubState = this.subState;
        }
        if (newState == 2) {
            // State 2 must build its menu, so it goes through changeState and ignores newSubState.
            changeState(newState);
        } else {
            this.state = newState;
            this.subState = newSubState;
        }
    }

    private final void applyHeal(Unit unit, int amount) {
        // floatAmount, floatDeadline and floatUnitId hold the last change for display during about
        // two seconds.
        this.floatAmount = amount;
        floatDeadline = System.currentTimeMillis() + 2000L;
        // Throws if the unit has no unitKeys entry.
        floatUnitId = unitKeys.getChildren(unit.getId())[0];
        unit.stats[16] += amount;
        if (unit.stats[16] > unit.stats[24]) {
            unit.stats[16] = unit.stats[24];
        }
    }

    private static final void restoreStamina(Unit unit, int amount) {
        unit.stats[21] += amount;
        if (unit.stats[21] > unit.stats[25]) {
            unit.stats[21] = unit.stats[25];
        }
    }

    private final short getUnitIdAt(byte x, byte y) {
        Object[] cell = unitLayer.cellAt(x, y);
        if (cell != null) {
            if (cell[0] != null && !((Effect) cell[0]).alive) {
                return -1;
            }
            if (cell[1] != null) {
                if (unitKeys.getChildren(((Unit) cell[1]).getId()) != null) {
                    return unitKeys.getChildren(((Unit) cell[1]).getId())[0];
                }
                return -1;
            }
        }
        return -1;
    }

    private final int canUseSkill(Unit unit, short skill) {
        if (skill < 0) {
            return 0;
        }
        // Skill 16 is refused for a unit that has no unitKeys entry.
        if (skill == 16 && unitKeys.getChildren(unit.getId()) == null) {
            return 0;
        }
        // Needs a unitKeys entry; units without one fail here with a NullPointerException.
        short unitKey = unitKeys.getChildren(unit.getId())[0];
        short[] ids = actionTypes.keysWithValue(skill);
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                // -2 means an effect of the skill that this unit cast is still active.
                if (actionCasters.getChildren(ids[i])[0] == unitKey) {
                    return -2;
                }
            }
        }
        // Column 4 is checked against current stat 0 and column 5 against stamina stat 21; -3
        // means not enough of either.
        if (GameData.actionTable[skill][4] <= unit.stats[0] && GameData.actionTable[skill][5] <= unit.stats[21]) {
            return 1;
        }
        return -3;
    }

    private final void damageUnit(Unit unit, int amount) {
        applyDamage(null, unit, amount);
    }

    private final void applyDamage(Unit attacker, Unit target, int amount) {
        int count = 0;
        TileGraph group = null;
        // Health is lowered before the kill check, so negative damage heals without a cap.
        target.stats[16] -= amount;
        floatAmount = -amount;
        floatDeadline = System.currentTimeMillis() + 2000L;
        floatUnitId = unitKeys.getChildren(target.getId())[0];
        if (attacker != null && unitKeys.getChildren(attacker.getId()) != null) {
            short key = unitKeys.getChildren(attacker.getId())[0];
            if (playerUnits.get(key) != null) {
                group = playerUnits;
            } else if (enemyUnits.get(key) != null) {
                group = enemyUnits;
            } else if (neutralUnits.get(key) != null) {
                group = neutralUnits;
            }
            // Player units within the attacker's reach share the dealt damage as experience.
            if (group == playerUnits) {
                for (int i = 0; i < group.count; i++) {
                    Unit member = (Unit) group.items[i];
                    if (isWithinReach(attacker.pos, member.pos) && member.stats[16] > 0) {
                        count++;
                    }
                }
                if (count > 0) {
                    // Integer division drops the remainder. Example: 10 damage shared by 3 units
                    // gives 3 each.
                    int share = amount / count;
                    for (int j = 0; j < group.count; j++) {
                        Unit member = (Unit) group.items[j];
                        if (isWithinReach(attacker.pos, member.pos) && member.stats[16] > 0) {
                            advanceExperience(member, share, false);
                        }
                    }
                }
            }
        }
        // Health is clamped to 0 before killUnit runs.
        if (target.stats[16] <= 0) {
            target.stats[16] = 0;
            killUnit(target);
        }
        // On-hit triggers run even after the unit was killed above.
        if (amount > 0) {
            fireUnitEvents(target, 0);
        }
    }

    // Event entries come in groups of four: action, argument, trigger, health threshold in percent.
    private void fireUnitEvents(Unit unit, int trigger) {
        if (eventTable != null) {
            short[] data = eventTable.getChildren(unit.stats[18]);
            if (data != null) {
                // A trailing partial group of fewer than four values is ignored.
                short entryCount = (short) (data.length / 4);
                int pos = 0;
                int remaining = entryCount;
                while (--remaining >= 0) {
                    short[] entry = new short[4];
                    for (int k = 0; k < 4; k++) {
                        entry[k] = data[pos];
                        pos++;
                    }
                    if (entry != null && entry[2] == trigger) {
                        switch (trigger) {
                            case 0:
                                // Example: max health 80 with threshold 25 fires at 20 health or
                                // less.
                                if (unit.stats[16] <= unit.stats[24] * entry[3] / 100) {
                                    switch (entry[0]) {
                                        case 2:
                                            scriptStep = entry[1];
                                            scriptInterrupted = true;
                                            setState(26, 0, false);
                                            continue;
                                        case 3:
                                            {
                                                scriptStep = entry[1];
                                                executeCurrentAction();
                                                continue;
                                            }
                                        case 7:
                                            {
                                                evaluateTrigger(null, entry[1]);
                                                continue;
                                            }
                                        default:
                                            continue;
                                    }
                                }
                                continue;
                            // Triggers 1 and 3 go to fixed states without looking at the action
                            // code.
                            case 1:
                                scriptInterrupted = true;
                                setState(27, 0, false);
                                continue;
                            case 2:
                                switch (entry[0]) {
                                    case 2:
                                        scriptStep = entry[1];
                                        scriptInterrupted = true;
                                        setState(26, 0, false);
                                        continue;
                                    case 3:
                                        {
                                            scriptStep = entry[1];
                                            executeCurrentAction();
                                            continue;
                                        }
                                    case 7:
                                        {
                                            evaluateTrigger(null, entry[1]);
                                            continue;
                                        }
                                    default:
                                        continue;
                                }
                            case 3:
                                scriptInterrupted = true;
                                setState(28, 0, false);
                                continue;
                            default:
                                continue;
                        }
                    }
                }
            }
        }
    }

    private static final void drainStamina(Unit unit, int amount) {
        unit.stats[21] -= amount;
        if (unit.stats[21] < 0) {
            unit.stats[21] = 0;
        }
    }

    private final Unit getUnitById(int id) {
        if (playerUnits.get((short) id) != null) {
            return (Unit) playerUnits.get((short) id);
        }
        if (enemyUnits.get((short) id) != null) {
            return (Unit) enemyUnits.get((short) id);
        }
        if (neutralUnits.get((short) id) != null) {
            return (Unit) neutralUnits.get((short) id);
        }
        return null;
    }

	private final void panCamera(short[] from, short[] to) {
		// step direction on each axis
		int[] step = new int[] {
			from[0] - to[0] > 0 ? -1 : 1,
				from[1] - to[1] > 0 ? -1 : 1 };

		int[] current = new int[] {
			from[0], from[1], };

		int stepCount = Math.max(
				Math.abs(from[0] - to[0]),
				Math.abs(from[1] - to[1]));

		// Takes max(|dx|, |dy|) single-tile steps, moving both axes until each reaches the goal;
		// e.g. from (2,5) to (6,3) it scrolls (3,4), (4,3), (5,3), (6,3), flushing the display
		// after each step.
		for (int i = 0; i < stepCount; ++i) {
			if (current[0] != to[0])
				current[0] += step[0];
			if (current[1] != to[1])
				current[1] += step[1];
			terrainLayer.scrollTo(current[0], current[1], 0, 0,
	          display.getWidth(), display.getHeight());
			display.flush();
		}
	}

	private final void finishAction() {
		if (scriptInterrupted) return;
		if (activeUnit.stats[0] == 0) {
			setState(nextState, nextSubState, false);
			return;
		}
		movePath = computePath(activeUnit, cursorPos, 2);
		setState(resumeState, resumeSubState, false);
	}

	private final void killUnit(Unit unit) {
		// A unit is removed only at 0 or less of stats[16]; any higher value makes this call do
		// nothing.
		if (unit.stats[16] <= 0) {
			// blink the unit before it is removed
			stateTimer = System.currentTimeMillis();
			for (int frames = 0; frames < 6; ++frames) { 
				// Busy-waits 200 ms between blink frames, so six frames hold this thread for about
				// 1.2 s with no other work.
				while (stateTimer + 200 > System.currentTimeMillis()) {}
				if (unit.shown == true) {
					unitLayer.removeObject(unit);
				}
				else
					try {
						unitLayer.addObject(unit, false);
					} catch (Exception e) {
						e.printStackTrace();
					}
				unit.shown = !unit.shown;
				display.flush();
				stateTimer = System.currentTimeMillis();
			}

			// The unit id and its piece id are read before detachUnit, because detachUnit removes
			// the unitKeys entry they come from.
			short unitId = unit.getId();
			short pieceId = unitKeys.getChildren(unit.getId())[0];
			PackedCoords marker = ((Effect) sideMarkers.
					get(unitId));
			overlayLayer.removeById(marker.getId());
			sideMarkers.remove(unitId);

			targetCache.add(unit);
			
			detachUnit(unit);
			
			Sprite deathSprite = (Sprite) this.resources.
					load((short) 193, false);
			deathSprite.setListener(null);

			PackedCoords effect = new Effect(deathSprite, 0, 0, true);
			effect.pos[0] = unit.pos[0];
			effect.pos[1] = unit.pos[1];
			try {
				unitLayer.addObject(effect, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The death sprite is keyed to the dead unit so the unit can be found again from the
			// effect.
			corpseUnits.put(effect.getId(), unit);

			// Unit events of trigger 2 run only when listCodeOf for the piece isn't 1; trigger 1
			// always runs after them.
			if (listCodeOf(pieceId) != 1) {
				deadList.put(effect.getId(), effect);
				fireUnitEvents(unit, 2);
			}
			fireUnitEvents(unit, 1);
		}
	}
	
	private final void detachUnit(Unit unit) {
		Vector turnQueue = null;
		TileGraph group = null;

		// The turnQueue and group come from classifyAt on the unit's position; any value other
		// than 1, 2 or 4 leaves both null, and the removal calls below then fail.
		switch (classifyAt((byte) unit.pos[0], (byte) 
			unit.pos[1])) {
		case 1:
			turnQueue = playerQueue;
			group = playerUnits;
			break;
		case 2:
			turnQueue = enemyQueue;
			group = enemyUnits;
			break;
		case 4:
			turnQueue = neutralQueue;
			group = neutralUnits;
			break;
		default:
			break;
		}

		// When a unit with stats[11] of 1 is detached, every unit in activeList with stats[11] of
		// 2 is detached too.
		if (unit.stats[11] == 1) {
			Unit pickedUnit = null;
			
			for (short x = 0; x < activeList.count; ++x) {
				pickedUnit = (Unit) 
					activeList.items[x];
				if (pickedUnit.stats[11] == 2) {
					detachUnit(pickedUnit);
				}
			}
		}
		
		// Effects on this unit and effects it cast are reverted before they are removed,
		// so their stat changes are undone first.
		short[] effectSlots = actionBearers.keysWithValue(
				unitKeys.getChildren(unit.getId())[0]);
		if (effectSlots != null) {
			for (int x = 0; x < effectSlots.length; ++x) {
				revertEffect(effectSlots[x]);
				removeEffect(effectSlots[x]);
			}
		}
		effectSlots = actionCasters.keysWithValue(
				unitKeys.getChildren(unit.getId())[0]);
		if (effectSlots != null) {
			for (int x = 0; x < effectSlots.length; ++x) {
				revertEffect(effectSlots[x]);
				removeEffect(effectSlots[x]);
			}
		}

		// unitKeys is cleared last, because every earlier step looks up the piece id through
		// it.
		unitLayer.removeObject(unit);
		group.remove(unitKeys.getChildren(unit.getId())[0]);
		if (turnQueue.contains(new Short(unitKeys.getChildren(unit.getId())[0]))){
			turnQueue.removeElement(new Short(unitKeys.getChildren(unit.getId())[0]));
		}
		unitKeys.remove(unit.getId());
	}

	private final void drawCenteredSprite() {
		centerOn(currentSprite.getWidth(),	currentSprite.getHeight());
		currentSprite.paint(graphics, origin[0], origin[1], (byte) 0);
	}

	private final void drawBanner(short messageCode, int align) {
		textBuffer = new StringBuffer(messageCode);
		scratchX = display.getWidth();
		scratchY = font.lineHeight + 3;

		graphics.setColor(0xFFCC66);

		if (align == 1) {
			graphics.drawLine(0, scratchY, scratchX, scratchY);
			graphics.drawLine(0, scratchY + 1, scratchX, scratchY + 1);
			scratchY = 0;
		} else {
			// For a bottom banner the two gold lines go just above the strip; for a top banner
			// they go just below it, and the strip starts at 0.
			scratchY = display.getHeight() - scratchY;
			graphics.drawLine(0, scratchY - 1, scratchX, scratchY - 1);
			graphics.drawLine(0, scratchY - 2, scratchX, scratchY - 2);
		}
		graphics.setColor(0x333366);
		graphics.fillRect(0, scratchY, scratchX, font.lineHeight + 3);

		// text blinks: shown for the first half of each 1.5 s period
		if (deadlineTime < System.currentTimeMillis())
			deadlineTime = System.currentTimeMillis() + 1500;
		// Within each 1500 ms period the text shows only while more than 750 ms remain, so it is
		// visible for the first half.
		if (deadlineTime - 750 > System.currentTimeMillis()) {
			resources.loadText(messageCode, true, textBuffer);
			centerOn(font.charWidth * textBuffer.length(), font.lineHeight);
			font.drawText(graphics, textBuffer, origin[0],
					scratchY + 1, font.charWidth * textBuffer.length(),
					font.lineHeight, 0, textBuffer.length(), false, 0);
		}
	}

	private final void drawUnitPortrait() {
		if (activeUnit != null) {
			if (lastSelectedId != activeUnit.getId()) {
				if (currentSprite != null)
					currentSprite.release();
				currentSprite = (Sprite) resources.load((short)
						GameData.portraitIds[activeUnit.stats[11]], false);
				currentSprite.setListener(null);
				lastSelectedId = activeUnit.getId();
			}
			
			scratchX = currentSprite.getWidth();
			scratchY = display.getHeight() -
					currentSprite.getHeight() + 1;
			currentSprite.paint(graphics, 0, scratchY, (byte) 0);
		}
	}

	private final void drawBar(int x, int y, int wid, int ht, int value,
			int max, int fg, boolean segmented) {
		int barEnd = 0;
		graphics.setColor(fg);

		if (segmented) {
			if (max > 0)
			    barEnd = wid / max++;
			--barEnd; // add spacing

			for (int i = 0; i < value; ++i) {
				graphics.fillRect(x, y, barEnd, ht);
				x += barEnd + 1;
			}
		} else {
			// With quotient 0 the fill width stays 0, so only the outline is drawn.
			if (max > 0)
				if (value == max)
					barEnd = wid;
				else
					barEnd = wid * 100 / max * value / 100;
			graphics.drawRect(x, y, wid, ht);
			graphics.fillRect(x, y, barEnd, ht);

		}
	}

	private final void onUnitHover(Unit unit) {
	}

	private final void onUnitRelease(Unit unit) {
	}

	private final void onTurnEnd() {
	}

	private final void drawDamageFloat() {
		int delta = floatAmount;
		if (System.currentTimeMillis() < floatDeadline) {
			textBuffer = new StringBuffer((new Integer
					(delta)).toString());
			if (delta > 0)
				textBuffer.insert(0, "+");
			Unit unit = getUnitById(floatUnitId);
			if (unit == null)
				return;
			short[] tile = unit.pos;
			int[] screen = terrainLayer.toScreen(tile[0], tile[1],
					(short) terrainLayer.viewOrigin[0], (short) terrainLayer.viewOrigin[1]);

			int[] textPos = new int[2];
			textPos[0] = screen[0];
			textPos[1] = screen[1];
			// center the text horizontally and lift it above the unit
			textPos[0] -= (textBuffer.length() * numberFont.charWidth) >> 1;
			textPos[1] -= 30 + numberFont.lineHeight;

			terrainLayer.focusOn(tile[0], tile[1]);
			int[] screenBefore = new int[2];
			screenBefore[0] = screen[0];
			screenBefore[1] = screen[1];

			int[] drawnAt = unit.screenPos;

			// Shifts by the unit's own screenPos compared with the position computed before
			// focusOn, so the float follows where the unit is actually drawn.
			textPos[0] += drawnAt[0] - screenBefore[0];
			textPos[1] += drawnAt[1] - screenBefore[1];
			numberFont.drawText(graphics, textBuffer, textPos[0], textPos[1],
					textBuffer.length() * numberFont.charWidth,
							numberFont.lineHeight, 0, textBuffer.length(), false, 0);

		} else {
			// Once the deadline has passed, the shown delta resets to 0.
			floatAmount = 0;
		}
	}

	private final void drawHealthBar(short unitId) {
		// m is a quarter of the tile height; the bar spans the tile height less two margins of m,
		// starting m pixels in.
		int margin = unitLayer.tileHeight >> 2;

		PackedCoords unit = getUnitById(unitId);
		short[] tile = unit.pos;
		int[] barPos = terrainLayer.toScreen(tile[0], tile[1],
				(short) terrainLayer.viewOrigin[0], (short) terrainLayer.viewOrigin[1]);

		barPos[0] -= unitLayer.tileWidth;
		barPos[1] -= unitLayer.tileHeight;

		short hp = getUnitById(unitId).stats[16];
		short maxHp = getUnitById(unitId).stats[24];

		int barWidth = unitLayer.tileHeight - (margin << 1);
		// e.g. a 24-pixel bar with maxHp 40 and hp 10: 24*100/40 = 60, then 60*10/100 = 6 pixels; a
		// maxHp of 0 throws ArithmeticException.
		int barEnd = barWidth * 100 / maxHp * hp / 100;

		barPos[0] += margin;

		// units under effect type 4 or 24 get a different bar color
		short[] effectSlots = actionBearers.keysWithValue(unitId);
		boolean isPoisoned = false;

		if (effectSlots != null) {
			for (int tx = effectSlots.length; --tx >= 0;) {
				if (actionTypes.getChildren(effectSlots[tx])[0] == 4) {
					isPoisoned = true;
				}
				if (actionTypes.getChildren(effectSlots[tx])[0] == 24) {
					isPoisoned = true;
				}
			}
		}
		if (isPoisoned)
			graphics.setColor(0x00CC00);
		else
			graphics.setColor(0xCC0000);

		graphics.drawLine(barPos[0], barPos[1], barPos[0] + barEnd, barPos[1]);

		// draw outline to make healthbar clearer
		graphics.setColor(0);
		graphics.drawRect(barPos[0] - 1, barPos[1] - 1, barWidth + 1,2);

	}

	// draws the health bars of the other living units within reach
	private void drawNearbyHealthBars(Unit unit) {
		if (unit == null)
			return;
		short[] grid = null;
		for (int k = 0; k < unitKeys.count; ++k) {
			Unit other = getUnitById(
					unitKeys.entries[k][0]);
			if (other == null) continue;
			if (other.getId() == unit.getId())
				continue;
			grid = other.pos;
			if (isWithinReach(unit.pos, grid)) {
				// Only units with stats[16] above zero get a bar drawn.
				if (other.stats[16] > 0)
					drawHealthBar(unitKeys.entries[k][0]);
			}
		}
	}

	private void addCancelEntry() {
		StringBuffer label = new StringBuffer();
		resources.loadText((short) 6, false, label);
		menuLabels.addElement(label);
		menuValues.addElement(new Integer(-3));
		// lines is rebuilt from menuLabels so it matches the menu after the blank entry with value
		// -3 is appended.
		lines = new StringBuffer[menuLabels.size()];
		for (int i = menuLabels.size(); --i >=
			0;)
			lines[i] =  (StringBuffer) 
				menuLabels.elementAt(i);
	}

	private final void resetTurnQueues() {
		int xsize = 0;

		if (deadList.count > 0) {
			xsize = deadList.count;

			Effect corpse;
			// Walks backward because deadList.remove shortens deadList while the loop runs.
			while (--xsize >= 0) {
				corpse = (Effect) deadList.items[xsize];
				unitLayer.removeObject(corpse);
				deadList.remove(corpse.getId());
				corpse.release();
			}
		}

		xsize = playerUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				playerUnits.items[k]);
		}

		xsize = enemyUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				enemyUnits.items[k]);
		}

		xsize = neutralUnits.count;

		for (int k = 0; k < xsize; ++k) {
			prepareUnit((Unit) 
				neutralUnits.items[k]);
		}

		short[] enemies = enemyUnits.order;
		short[] neutrals = neutralUnits.order;
		Vector enemyIds = new Vector();
		Vector neutralIds = new Vector();
		int k = 0;
		for (k = 0; k < enemyUnits.count; ++k) {

			enemyIds.addElement(new Short(enemies[k]));
		}
		for (k = 0; k < neutralUnits.count; ++k) {
			neutralIds.addElement(new Short(neutrals[k]));
		}

		k = 0;

		playerQueue = null;
		playerQueue = new Vector();

		for (k = 0; k < playerUnits.count; ++k) {
			playerQueue.addElement(new Short(playerUnits.order[k]));
		}

		if (playerQueue.size() > 0) {
			// firstUnitId keeps the first player unit queued for this turn; it is left unchanged
			// when there are no player units.
			firstUnitId = ((Short) playerQueue.elementAt(0)).shortValue();
		}

		actingUnitId = -1;


		// the other two sides act in random order
		enemyQueue = new Vector();
		neutralQueue = new Vector();
		while (enemyIds.size() > 0) {
			// Picks and removes one random element at a time, so each queue is a random order of
			// its whole set; Math.abs keeps the negative remainders of nextInt in range.
			k = Math.abs(random.nextInt() % enemyIds.size());
			enemyQueue.addElement(enemyIds.elementAt(k));
			enemyIds.removeElementAt(k);
		}

		while (neutralIds.size() > 0) {
			k = Math.abs(random.nextInt() % neutralIds.size());
			neutralQueue.addElement(neutralIds.elementAt(k));
			neutralIds.removeElementAt(k);
		}

		currentQueue = null;
		activeList = null;
		state = 14;
		subState = 1;
	}

	private final void prepareUnit(Unit unit) {
		// Each turn stats[0] is set back to stats[23]; after that, stats[17] heals and stats[22]
		// restores stamina when they are positive.
		unit.stats[0] = unit.stats[23];

		if (unit.stats[17] > 0)
			applyHeal(unit, unit.stats[17]);
		if (unit.stats[22] > 0) {
			restoreStamina(unit, unit.stats[22]);
		}
	}

	private final boolean hasNoPendingUnits() {
		return (playerQueue.isEmpty() && enemyQueue.isEmpty() &&
			neutralQueue.isEmpty()) ?
				true : false;
	}

	private final void resetPhase() {
		state = 14;
		subState = 0;
	}

	private final void applyAbility(short effectId) {
		int scaled = -1;

		switch (actionTypes.getChildren(effectId)[0]) {
		case 3: {
			short[] summonPos = null;
			short[] casterPos = null;
			short pieceId = actionCasters.getChildren(effectId)[0];
			PackedCoords caster = (Unit) activeList.get(pieceId);
			summonPos = new short[2];
			casterPos = new short[2];
			casterPos[0] = caster.pos[0];
			casterPos[1] = caster.pos[1];
			pieceId = actionBearers.getChildren(effectId)[0];
			PackedCoords summon = (Unit) activeList.get(pieceId);
			summonPos[0] = summon.pos[0];
			summonPos[1] = summon.pos[1];
			// If the summon is out of the caster's reach, the effect's decrement becomes 1 and the
			// summon leaves the map, playerUnits and the player turn queue.
			if (!isWithinReach(summonPos, casterPos)) {
				actionDecrements.remove(effectId);
				actionDecrements.put(effectId, (short) 1);
				unitLayer.removeObject(summon);
				playerUnits.remove(unitKeys.
					getChildren(summon.getId())[0]);
				if (playerQueue.contains(new Short(unitKeys.
					getChildren(summon.getId())[0]))) {
					playerQueue.removeElement(new Short(unitKeys.
							getChildren(summon.getId())[0]));
				}
			}
			break;
		}
		case 4: {
			int amount = 0;
			short bearerId = actionBearers.getChildren(effectId)[0];
			selectListFor(bearerId);
			Unit bearer = (Unit) 
				activeList.get(bearerId);
			if (actionValues.getChildren(effectId) != null)  {
				damage = actionValues.getChildren(
					effectId)[0];
			}
			else 
				damage = 0;
			// 2 turns left halve the stored value and 1 uses it as is; any other count deals 0.
			if (actionDurations.getChildren(effectId)[0] == 2){
				amount = damage/2;
			}
			else if (actionDurations.getChildren(effectId)[0] == 1){
				amount = damage;
			}

			if (bearer != null) {
				applyDamage(getUnitById(actionCasters.
					getChildren(effectId)[0]), bearer,
					amount);
			}
			break;
		}
		case 8: {
			short damage = GameData.actionTable[8][7];
			short bearerId = actionBearers.getChildren(effectId)[0];
			selectListFor(bearerId);
			if (activeList != null) {
				Unit bearer = getUnitById(bearerId);
				applyDamage(getUnitById(actionCasters.
					getChildren(effectId)[0]), bearer, damage);
			}
			break;
		}
		case 11: {
			short percent = GameData.actionTable[11][7];
			short bearerId = actionBearers.getChildren(effectId)[0];
			selectListFor(bearerId);
			Unit bearer = getUnitById(bearerId);
			short[] values = actionValues.getChildren(effectId);
			// Scales each stored value up by a percentage, e.g. 20 with a table value of 50
			// becomes 20 + 50*20/100 = 30; revertEffect case 11 restores the stored values.
			scaled = values[0] + percent * values[0] / 100;
			bearer.stats[8] = (short) scaled;
			scaled = values[1] + percent * values[1] / 100;
			bearer.stats[7] = (short) scaled;
			break;
		}
		case 14: {
			Unit bearer = getUnitById
				(actionBearers.getChildren(effectId)[0]);
			int delta = bearer.stats[24] *
				GameData.actionTable[14][7] / 100;
			applyHeal(bearer, delta);
			break;
		}
		case 21: {
			Unit bearer = getUnitById
				(actionBearers.getChildren(effectId)[0]);
			short bonus = GameData.actionTable[21][7];
			// The bonus goes on at the effect's first turn only: its actionMagnitudes entry is then 0, so
			// neither later turns nor a refresh add what revertEffect takes off once.
			if (actionMagnitudes.getChildren(effectId)[0] != 0) {
				bearer.stats[26] += bonus;
				actionMagnitudes.set(effectId, (short) 0);
			}
			break;
		}
		case 24: {
			int amount = 0;
			short bearerId = actionBearers.getChildren(effectId)[0];
			selectListFor(bearerId);
			Unit bearer = getUnitById(bearerId);
			if (actionValues.getChildren(effectId) != null) {
				damage = actionValues.getChildren(effectId)[0];
			}
			else 
				damage = 0;
			if (actionDurations.
				getChildren(effectId)[0] == 2){
					amount = damage/2;
				}
			else if (actionDurations.
				getChildren(effectId)[0] == 1){
					amount = damage;
				}

			if (bearer != null) {
				applyDamage(getUnitById(actionCasters.getChildren(effectId)[0]),
				bearer, amount);
			}
			break;
		}
		case 26: {
			short damage = GameData.actionTable[26][7];
			applyDamage(null, activeUnit, damage);
			break;
		}
		case 27: {
			short heal = GameData.actionTable[27][7];
			applyHeal(activeUnit, heal);
			// Once the active unit is off terrain code 4, this effect is replaced by a type 26 effect on
			// the active unit's piece.
			if (unitLayer.tiles[activeUnit.pos[1]][activeUnit.pos[0]] !=
				4) {
				removeEffect(effectId);
				addEffect(26, (short) -1,
					unitKeys.getChildren(activeUnit.getId())
					[0], null);
			}
			break;
		}
		default:
			break;
		}
	}

	private final void processUnitEffects(Unit unit) {
		short pieceId = unitKeys.
			getChildren(unit.getId())[0];
		short[] effectSlots = actionBearers.keysWithValue(pieceId);

		if (effectSlots != null) {
			for (int i = effectSlots.length; --i >= 0;) {
				short effectId = effectSlots[i];
				// Stops once this unit has lost its piece entry, since applying an effect can
				// detach it.
				if (unitKeys.getChildren(unit.
					getId()) == null)
					break;
				// If the duration is still above the decrement, the duration is lowered to that
				// difference and the effect applies again; otherwise the effect is reverted and
				// removed.
				int turnsLeft =  actionDurations.
					getChildren(effectId)[0] - actionDecrements.
					getChildren(effectId)[0] ;
				if (turnsLeft > 0) {
					actionDurations.remove(effectId);
					actionDurations.put(effectId, (short)
						turnsLeft);
					applyAbility(effectId);
				}
				else {
					revertEffect(effectId);
					removeEffect(effectId);
				}
			}
		}

	}

	// undoes the stat changes of an effect that has ended
	private final void revertEffect(short effectId) {
		switch (actionTypes.getChildren(effectId)[0]) {
		case 1: {
			Unit bearer = getUnitById(
				actionBearers.getChildren(effectId)[0]);
			bearer.stats[26] -=
				GameData.actionTable[1][7];
			bearer.stats[5] -=
				GameData.actionTable[1][7];
			break;
		}
		case 11: {
			Unit bearer = getUnitById(
				actionBearers.getChildren(effectId)[0]);
			short[] saved = actionValues.getChildren(effectId);
			bearer.stats[8] = saved[0];
			bearer.stats[7] = saved[1];
			break;
		}
		case 13: {
			Unit bearer = getUnitById
				(actionBearers.getChildren(effectId)[0]);
			// Sets stats[23] back to the stored value and restores that much stamina.
			bearer.stats[23] =
				actionValues.getChildren(effectId)[0];
			restoreStamina(bearer, actionValues.
				getChildren(effectId)[0]);
			break;
		}
		case 18: {
			Unit bearer = getUnitById
				(actionBearers.getChildren(effectId)[0]);
			short mod;
			if (actionValues.getChildren(effectId) != null)
				mod = actionValues.getChildren(effectId)[0];
			else
				mod = 0;
			bearer.stats[26] -= mod;
			break;
		}
		case 19:
			// Case 19 gives back the stats[26] that the skill took, which state 21 kept in the table.
			getUnitById(actionBearers.getChildren(effectId)[0]).stats[26] +=
				GameData.actionTable[19][7];
			break;
		case 21:
			getUnitById(actionBearers.getChildren(effectId)[0]).stats[26] -=
				GameData.actionTable[21][7];
			break;
		case 25: {
			Unit bearer = getUnitById
				(actionBearers.getChildren(effectId)[0]);
			short mod;
			if (actionValues.getChildren(effectId) != null)
				mod = actionValues.getChildren(effectId)[0];
			else
				mod = 0;
			bearer.stats[26] -= mod;
			break;
		}
		default:
			break;
		}
	}


    // --------------------------- A* ---------------------------------------
    private final void expandNeighbors(short cell) {
        byte[] rc = new byte[2];
        splitCoord(cell, rc);

        // Left and right neighbours come first, then up and down in the loop below; every step
        // costs 10 while the heuristic counts 8 per tile, so the estimate stays under the real
        // cost.
        for (int d = -1; d <= 1; d += 2) {
            byte col = (byte)(rc[1] + d);
            byte row = rc[0];
            // Index order here is blocked[row][col] with row taken from the high byte of the
            // packed cell.
            if (col < 0 || col >= blocked[0].length || blocked[row][col]) continue;
            short nb = packCoord(row, col);
            if (visited.contains(new Short(nb))) continue;

            // A cell already on the frontier is relinked only if this route is strictly cheaper,
            // so the first route found wins ties.
            if (frontier.contains(new Short(nb))) {
                int viaNb = gScore.getChildren(cell)[0] + 10;
                if (viaNb < gScore.getChildren(nb)[0]) {
                    gScore.set(nb, (short)viaNb);
                    cameFrom.set(nb, cell);
                    fScore.set(nb, (short)(gScore.getChildren(nb)[0] + heuristic.getChildren(nb)[0]));
                }
            } else {
                frontier.addElement(new Short(nb));
                cameFrom.set(nb, cell);
                gScore.set(nb, (short)(gScore.getChildren(cell)[0] + 10));
                fScore.set(nb, (short)(gScore.getChildren(nb)[0] + heuristic.getChildren(nb)[0]));
            }
        }

        for (int d = -1; d <= 1; d += 2) {
            byte col = rc[1];
            byte row = (byte)(rc[0] + d);
            if (row < 0 || row >= blocked.length || blocked[row][col]) continue;
            short nb = packCoord(row, col);
            if (visited.contains(new Short(nb))) continue;

            if (frontier.contains(new Short(nb))) {
                int viaNb = gScore.getChildren(cell)[0] + 10;
                if (viaNb < gScore.getChildren(nb)[0]) {
                    gScore.set(nb, (short)viaNb);
                    cameFrom.set(nb, cell);
                    fScore.set(nb, (short)(gScore.getChildren(nb)[0] + heuristic.getChildren(nb)[0]));
                }
            } else {
                frontier.addElement(new Short(nb));
                cameFrom.set(nb, cell);
                gScore.set(nb, (short)(gScore.getChildren(cell)[0] + 10));
                fScore.set(nb, (short)(gScore.getChildren(nb)[0] + heuristic.getChildren(nb)[0]));
            }
        }
    }

    private static final void splitCoord(short p, byte[] out) {
        // High byte goes to out[0], low byte to out[1], both sign-extended; with the 53-wide local
        // grid every index fits in 0..52, so the sign never matters.
        out[0] = (byte)(p >> 8);
        out[1] = (byte)((p << 8) >> 8);
    }

    private static final short packCoord(byte a, byte b) {
        return PackedCoords.pack(a, b);
    }

    private final short[] findPath() {

        frontier.addElement(new Short(startCell));
        fScore.set(startCell, (short)0);
        gScore.set(startCell, (short)0);
        short cur = startCell;
        boolean found = false;
        while (!frontier.isEmpty()) {
            cur = pollClosest();
            // Only reaching goalCell marks success; an unreachable target drains the frontier and
            // falls through to the same buildPath call below.
            if (cur == goalCell) found = true;
            visited.addElement(new Short(cur));
            frontier.removeElement(new Short(cur));
            expandNeighbors(cur);
            if (found) return buildPath();
        }
        return buildPath();
    }

    private final short[][] computePath(Unit actor, short[] goal, int kind) {
        // Stays a zero-length array when no path exists, so callers get an empty array rather than
        // null.
        short[][] route = new short[0][0];
        byte[] rc = new byte[2];
        // Search buffers are made new for each call and set to null afterwards, so findPath only
        // works when called from here.
        frontier = new Vector();
        visited = new Vector();
        cameFrom = new TileGraph();
        fScore = new TileGraph();
        gScore = new TileGraph();
        heuristic = new TileGraph(64, 16, true, false);
        buildBlockedGrid(actor, goal, kind);
        short[] path = findPath();
        if (path.length > 0) {
            // Must match span in buildBlockedGrid: local cell (26, 26) is the active unit tile, so local
            // (28, 26) maps to active unit position + (2, 0).
            int offset = 26;
            route = new short[path.length][2];
            for (int i = path.length; --i >= 0;) {
                splitCoord(path[i], rc);
                route[i][0] = (short)(rc[0] + activeUnit.pos[0] - offset);
                route[i][1] = (short)(rc[1] + activeUnit.pos[1] - offset);
            }
        }
        frontier = null;
        visited = null;
        cameFrom = null;
        fScore = null;
        gScore = null;
        heuristic = null;
        // Restarts the waypoint counter so stepToward begins at the first entry of the new route.
        activeUnit.waypoint = 0;
        return route;
    }

    private final short pollClosest() {
        // Linear scan over the whole frontier on every poll; on equal fScore the element nearest
        // the start of the vector wins because only a strictly smaller score replaces the current
        // pick.
        short smallest = ((Short)frontier.elementAt(0)).shortValue();
        for (int i = frontier.size(); --i >= 0;) {
            short candidate = ((Short)frontier.elementAt(i)).shortValue();
            if (fScore.getChildren(candidate)[0] < fScore.getChildren(smallest)[0])
                smallest = candidate;
        }
        return smallest;
    }

    private final short[] buildPath() {
        Vector out = new Vector();
        short current = goalCell;
        // Without a cameFrom entry for the target no route was found, and the result stays an
        // empty array.
        if (goalCell != startCell && cameFrom.getChildren(current) != null) {
            // Walks parent links back from the target and stops before startCell, so the start
            // tile is never part of the result.
            while (cameFrom.getChildren(current)[0] != startCell) {
                out.addElement(new Short(cameFrom.getChildren(current)[0]));
                current = cameFrom.getChildren(current)[0];
            }
            // The target itself goes to the front of the list, so after the reversal below it ends
            // up as the last entry.
            out.insertElementAt(new Short(goalCell), 0);
        }
        int n = out.size();
        short[] result = new short[n];
        int k = 0;
        // The list runs from the target back to the start; copying it backwards yields
        // start-to-target order. No parent link (or target equal to start) gives an empty array.
        for (int i = n - 1; i >= 0; --i) {
            result[k] = ((Short)out.elementAt(i)).shortValue();
            ++k;
        }
        return result;
    }

    public final boolean isWithinReach(short[] a, short[] b) {
        // Manhattan distance compared with activeUnit.stats[28]; for example (3,4) to (5,1) is 2 + 3 =
        // 5.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) <= activeUnit.stats[28];
    }

    public final boolean isNear(short[] a, short[] b) {
        // Fixed radius 26, the same span the blocked grid covers, so only targets inside the
        // search window pass.
        return Math.abs(a[0] - b[0]) + Math.abs(a[1] - b[1]) <= 26;
    }

    private final void drawMarker(Graphics g, short col, short row, short red, short green, short blue) {
        // terrainLayer.toScreen is called twice with the same arguments; the first call supplies x, the
        // second y.
        int dx = terrainLayer.toScreen(col, row, (short)terrainLayer.viewOrigin[0], (short)terrainLayer.viewOrigin[1])[0];
        int dy = terrainLayer.toScreen(col, row, (short)terrainLayer.viewOrigin[0], (short)terrainLayer.viewOrigin[1])[1];
        short hw = terrainLayer.tileWidth;
        short hh = terrainLayer.tileHeight;
        g.setColor(red, green, blue);
        // The four lines draw a diamond around the projected centre, reaching tileWidth sideways
        // and tileHeight up and down.
        g.drawLine(dx, dy - hh, dx + hw, dy);
        g.drawLine(dx + hw, dy, dx, dy + hh);
        g.drawLine(dx, dy + hh, dx - hw, dy);
        g.drawLine(dx - hw, dy, dx, dy - hh);
    }

    private final short[] findCell(TileMap tm, short marker) {
        int rows = tm.tiles.length;
        int cols = tm.tiles[0].length;
        for (byte r = 0; r < rows; ++r) {
            for (byte c = 0; c < cols; ++c) {
                // Returns {col, row}, the reverse of the tm.tiles [row][col] order; null when the marker
                // is absent.
                if (tm.tiles[r][c] == marker)
                    return new short[] { (short)c, (short)r };
            }
        }
        return null;
    }

    // Marks which cells around the actor (radius 26) cannot be entered and
    // fills the heuristic with the Manhattan distance to the target, scaled by 8.
    private final void buildBlockedGrid(Unit actor, short[] target, int kind) {
        int span = 26;
        int dy = 0;
        int dx = 0;
        // Despite the name this is the window width: 2 * 26 + 1 = 53 cells, with the actor at the
        // centre.
        int radius = (span << 1) + 1;
        blocked = new boolean[radius][radius];
        for (int row = actor.pos[1] - span; row <= actor.pos[1] + span; ++row) {
            for (int col = actor.pos[0] - span; col <= actor.pos[0] + span; ++col) {
                if (inBounds(col, row)) {
                    if (isWalkable(col, row) && terrainLayer.tiles[row][col] != 1) {
                        // Here dx follows the map column and dy the map row, yet they index
                        // blocked[dx][dy], so the first index is the column.
                        blocked[dx][dy] = false;
                    } else {
                        blocked[dx][dy] = true;
                    }
                } else {
                    blocked[dx][dy] = true;
                }
                ++dx;
            }
            ++dy;
            dx = 0;
        }

        startCell = packCoord((byte)span, (byte)span);
        // Target is converted to window coordinates; for example target x 10 with active unit x 5 gives
        // 10 - 5 + 26 = 31.
        dx = target[0] - activeUnit.pos[0] + span;
        dy = target[1] - activeUnit.pos[1] + span;
        goalCell = packCoord((byte)dx, (byte)dy);
        heuristic.set(packCoord((byte)span, (byte)span),
            (short)((Math.abs(dy - span) + Math.abs(dx - span)) << 3));
        heuristic.set(packCoord((byte)dx, (byte)dy),
            (short)((Math.abs(dy) + Math.abs(dx)) << 3));
        // For kind 2 the target cell is opened even when occupied, so a route can end on it.
        if (kind - 2 == 0) {
            blocked[dx][dy] = false;
        }
        // Replaces the two heuristic entries set just above, which only the loop below refills.
        heuristic = new TileGraph(64, 16, true, false);
        
        for (int col = blocked[0].length; --col >= 0;) {
            // The heuristic is Manhattan distance times 8 and is stored only for open cells.
            int yDist = Math.abs(dy - col);
            for (int row = blocked.length; --row >= 0;) {
                if (!blocked[row][col])
                    heuristic.set(packCoord((byte)row, (byte)col),
                        (short)((yDist + Math.abs(dx - row)) << 3));
            }
        }
    }

    private final boolean isPlayerUnitReady() {
        return (actingUnitId == -1 || actingUnitId == firstUnitId) &&
            playerQueue.contains(new Short(firstUnitId));
    }

    private final boolean canAct() {
        return activeUnit.stats[16] > 0 && activeUnit.stats[0] >= activeUnit.stats[5] &&
            activeUnit.stats[21] >= activeUnit.stats[6];
    }

    private final void updateMovement(Unit actor) {
        // While the partial offset plus one more step still fits within a tile width, the step
        // continues; otherwise the tile is finished.
        if (actor.moveOffset[0] + actor.stepPixels < terrainLayer.tileWidth) {
            long now = System.currentTimeMillis();
            boolean finished = false;
            if (actor.lastTick + actor.sprite.frameDelays[actor.animGroup][actor.animDir] <= now) {
                actor.lastTick = now;
                if (actor.frame < actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1)
                    ++actor.frame;
                else
                    actor.frame = 0;
                if (actor.stepIndex == actor.stepCount - 1) {
                    finished = true;
                    actor.stepIndex = 0;
                } else {
                    ++actor.stepIndex;
                }
                actor.moveOffset[0] += actor.stepPixels;
                // The logical tile changes at the halfway point of the visual move, and only while
                // the actor has not yet reached its target.
                if (actor.moveOffset[0] >= terrainLayer.tileWidth >> 1) {
                    if (actor.pos[0] != actor.target[0] || actor.pos[1] != actor.target[1]) {
                        short nc = actor.pos[0];
                        short nr = actor.pos[1];
                        switch (actor.facing) {
                        case 2:
                            nr = (short)(nr - 1);
                            nc += 0;
                            break;
                        case 4:
                            nc = (short)(nc + 1);
                            nr += 0;
                            break;
                        case 6:
                            nr = (short)(nr + 1);
                            nc += 0;
                            break;
                        case 8:
                            nc = (short)(nc - 1);
                            nr += 0;
                        }
                        requestMove(actor, new short[] { nc, nr });
                    }
                }

                int ox = 0;
                int oy = 0;
                ox += actor.stepPixels;
                oy += terrainLayer.rowOffsets[actor.moveOffset[0]] - actor.moveOffset[1];
                // The scroll direction follows activeUnit.facing, not actor.facing; on the last sub-step
                // x shifts by one pixel to make up the rounding loss of stepPixels.
                switch (activeUnit.facing) {
                case 2:
                    oy = -oy;
                    if (finished) --ox;
                    break;
                case 4:
                    if (finished) ++ox;
                    break;
                case 6:
                    ox = -ox;
                    if (finished) ++ox;
                    break;
                case 8:
                    ox = -ox;
                    oy = -oy;
                    if (finished) --ox;
                }
                actor.drawPos[0] += ox;
                actor.drawPos[1] += oy;
                backdrop.scroll(ox, oy, (byte)0, 0, 0, display.getWidth(), display.getHeight());
                // Keeps the row offset already applied, so the next frame adds only the
                // difference.
                actor.moveOffset[1] = terrainLayer.rowOffsets[actor.moveOffset[0]];
            }
        } else {
            actor.frame = 0;
            switch (actor.facing) {
            case 2:
                actor.animGroup = 0;
                actor.animDir = 0;
                break;
            case 4:
                actor.animGroup = 0;
                actor.animDir = 1;
                break;
            case 6:
                actor.animGroup = 0;
                actor.animDir = 2;
                break;
            case 8:
                actor.animGroup = 0;
                actor.animDir = 3;
                break;
            default:
                break;
            }
            // Snaps the drawing position to the tile end point computed in startMove, removing
            // drift from the per-frame deltas.
            actor.drawPos[0] = actor.nextDraw[0];
            actor.drawPos[1] = actor.nextDraw[1];
            if (activeUnit.stats[27] == 2)
                shakeScreen(7, 2);
            if (applyTileEffect(actor))
                return;
            int last = movePath.length;
            // In state 18 the last route entry is not walked onto.
            if (savedState == 18)
                --last;
            // Movement stops when the route runs out or the remaining points (stats[0]) fall below
            // the cost of one step (stats[26]).
            if (activeUnit.waypoint >= last || activeUnit.stats[0] < activeUnit.stats[26]) {
                actor.frame = 0;
                actor.facing = 0;
                setState(19, 3, false);
            } else {
                stepToward(false);
            }
        }
    }

    private final void startMove(Unit actor) {
        actor.nextDraw[0] = actor.drawPos[0];
        actor.nextDraw[1] = actor.drawPos[1];
        switch (actor.facing) {
        case 2:
            actor.nextDraw[0] += terrainLayer.tileWidth;
            actor.nextDraw[1] -= terrainLayer.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 0;
            break;
        case 4:
            actor.nextDraw[0] += terrainLayer.tileWidth;
            actor.nextDraw[1] += terrainLayer.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 1;
            break;
        case 6:
            actor.nextDraw[0] -= terrainLayer.tileWidth;
            actor.nextDraw[1] += terrainLayer.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 2;
            break;
        case 8:
            actor.nextDraw[0] -= terrainLayer.tileWidth;
            actor.nextDraw[1] -= terrainLayer.tileHeight;
            actor.animGroup = 1;
            actor.animDir = 3;
        // There is no break on case 8, but it falls only into the empty default.
        default:
            break;
        }
        // Integer division: a tile width of 32 with 6 frames gives 5 pixels per frame, leaving the
        // rest for the finish correction.
        actor.stepPixels = (short)(terrainLayer.tileWidth / actor.sprite.frameCounts[actor.animGroup][actor.animDir]);
        int slots = actor.sprite.pixelTotals[actor.animGroup][actor.animDir] / actor.stepPixels;
        if (slots != 0) {
            actor.stepCount = (short)(actor.sprite.frameCounts[actor.animGroup][actor.animDir] / slots);
        } else {
            actor.stepCount = 0;
        }
        // Starting on the last frame makes the first tick wrap to frame 0.
        actor.frame = actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1;
        actor.stepIndex = 0;
        actor.moveOffset[0] = 0;
        actor.moveOffset[1] = 0;
        actor.startPos[0] = actor.pos[0];
        actor.startPos[1] = actor.pos[1];
        actor.lastTick = System.currentTimeMillis();
    }

    private static final short[] computeStepCosts(short[][] grid, Unit actor) {
        short[] spacing = new short[0];
        if (grid.length > 0) {
            spacing = new short[grid.length];
            short span = actor.stats[26];
            // Cumulative costs: with stats[26] = 3 and three route entries, the result is 3, 6, 9.
            spacing[0] = span;
            for (int i = 1; i < grid.length; ++i)
                spacing[i] = (short)(spacing[i - 1] + span);
        }
        return spacing;
    }

    private final void setActiveUnit(Unit next) {
        if (activeUnit != null)
            panCamera(activeUnit.pos, next.pos);
        activeUnit = next;
        baseColor[0] = activeUnit.stats[14];
        baseColor[1] = activeUnit.stats[13];
        baseColor[2] = activeUnit.stats[12];
        moveCursorTo(activeUnit.pos);
        setCursorMode(2);
        terrainLayer.scrollTo(activeUnit.pos[0], activeUnit.pos[1], 0, 0, display.getWidth(), display.getHeight());
    }

    private final void shakeScreen(int span, int count) {
        while (--count >= 0) {
            // The remainder of nextInt may be negative, so abs keeps it in 0..span-1, and
            // subtracting span/2 centres it; span 7 gives -3..3.
            origin[0] = Math.abs(random.nextInt() % span);
            origin[1] = Math.abs(random.nextInt() % span);
            origin[0] = origin[0] - (span >> 1);
            origin[1] = origin[1] - (span >> 1);
            backdrop.scroll(origin[0], origin[1], (byte)0, 0, 0, display.getWidth(), display.getHeight());
            display.flush();
            // Each jolt is undone right after being flushed, so the backdrop ends where it
            // started.
            backdrop.scroll(-origin[0], -origin[1], (byte)0, 0, 0, display.getWidth(), display.getHeight());
            display.flush();
        }
    }

    private final void stepToward(boolean firstStep) {
        terrainLayer.scrollTo(activeUnit.pos[0], activeUnit.pos[1], 0, 0, display.getWidth(), display.getHeight());
        // The step cost is deducted up front, before the movement plays.
        activeUnit.stats[0] -= activeUnit.stats[26];
        // The x axis is tried first, so routes play as horizontal moves before vertical ones.
        if (movePath[activeUnit.waypoint][0] > activeUnit.pos[0]) {
            activeUnit.facing = 4;
            activeUnit.target[0] = (short)(activeUnit.pos[0] + 1);
            activeUnit.target[1] = (short)(activeUnit.pos[1] + 0);
        } else if (movePath[activeUnit.waypoint][0] < activeUnit.pos[0]) {
            activeUnit.facing = 8;
            activeUnit.target[0] = (short)(activeUnit.pos[0] - 1);
            activeUnit.target[1] = (short)(activeUnit.pos[1] + 0);
        } else if (movePath[activeUnit.waypoint][1] > activeUnit.pos[1]) {
            activeUnit.facing = 6;
            activeUnit.target[0] = (short)(activeUnit.pos[0] + 0);
            activeUnit.target[1] = (short)(activeUnit.pos[1] + 1);
        } else {
            activeUnit.facing = 2;
            activeUnit.target[0] = (short)(activeUnit.pos[0] + 0);
            activeUnit.target[1] = (short)(activeUnit.pos[1] - 1);
        }
        ++activeUnit.waypoint;
        startMove(activeUnit);
        // The state before walking is saved only when starting from the world, so it can be
        // restored later.
        if (firstStep) {
            removeMarker(activeUnit);
            savedState = state;
            savedSubState = subState;
        }
        state = 19;
        subState = 2;
    }

    private final void tickAttack(Unit attacker, Unit target) {
        long now = System.currentTimeMillis();
        if (attacker.lastTick + attacker.sprite.frameDelays[attacker.animGroup][attacker.animDir] <= now) {
            attacker.lastTick = now;
            if (attacker.frame < attacker.sprite.frameCounts[attacker.animGroup][attacker.animDir] - 1) {
                ++attacker.frame;
            } else {
                attacker.animGroup = 0;
                attacker.frame = 0;
                attacker.facing = 0;
                state = 18;
                subState = 1;
            }
        }
    }

    private final void playActionAnimation(Unit actor) {
        long now = System.currentTimeMillis();
        if (attackTarget != null)
            faceTarget(actor, attackTarget.pos);
        else
            faceTarget(actor, cursorPos);
        // Busy-waits until the animation finishes and resets facing to 0, holding the calling
        // thread meanwhile.
        for (; actor.facing != 0; now = System.currentTimeMillis()) {
            if (actor.lastTick + actor.sprite.frameDelays[actor.animGroup][actor.animDir] <= now) {
                actor.lastTick = now;
                if (actor.frame < actor.sprite.frameCounts[actor.animGroup][actor.animDir] - 1)
                    ++actor.frame;
                else {
                    actor.animGroup = 0;
                    actor.frame = 0;
                    actor.facing = 0;
                }
                display.flush();
            }
        }
    }

    private final void tickCursor() {
        long now = System.currentTimeMillis();
        if (mapCursor.lastTick + mapCursor.frameDelays[mapCursor.mode][mapCursor.dir] <= now) {
            mapCursor.lastTick = now;
            if (mapCursor.frame < mapCursor.frameCounts[mapCursor.mode][mapCursor.dir] - 1)
                ++mapCursor.frame;
            else
                mapCursor.frame = 0;
        }
    }

    private final void requestMove(Unit who, short[] spot) {
        unitLayer.moveTo(who, spot[0], spot[1]);
    }

    private static final void faceTarget(Unit actor, short[] targetPos) {
        if (targetPos[0] > actor.pos[0]) {
            actor.facing = 4; actor.animDir = 1;
        } else if (targetPos[0] < actor.pos[0]) {
            actor.facing = 8; actor.animDir = 3;
        } else if (targetPos[1] > actor.pos[1]) {
            actor.facing = 6; actor.animDir = 2;
        } else {
            actor.facing = 2; actor.animDir = 0;
        }
        actor.animGroup = 2;
        actor.frame = 0;
        actor.lastTick = System.currentTimeMillis();
    }

    private final void swapAnimatedTiles() {
        for (int i = tilePairs.length; --i >= 0;) {
            // Each pair i swaps its two tile ids once its interval has passed and then restarts
            // the timer, so the tiles toggle back and forth.
            if (System.currentTimeMillis() >= tilePairTimes[i][1] + tilePairTimes[i][0]) {
                for (int r = terrainLayer.tileIds.length; --r >= 0;) {
                    for (int c = terrainLayer.tileIds[0].length; --c >= 0;) {
                        if (terrainLayer.tileIds[r][c] - tilePairs[i][0] == 0)
                            terrainLayer.tileIds[r][c] = (byte)tilePairs[i][1];
                        else if (terrainLayer.tileIds[r][c] - tilePairs[i][1] == 0)
                            terrainLayer.tileIds[r][c] = (byte)tilePairs[i][0];
                    }
                }
                tilePairTimes[i][1] = System.currentTimeMillis();
            }
        }
    }

	private final short[] collectTargets(Unit unit, short kind) {
		short[] found = null;
		short count = 0;
		short listCode = listCodeOf(
				unitKeys.getChildren(unit.getId())[0]);
		// Sized for every unit in all three lists, so the fill below can never run past the end
		// even when every unit matches.
		short[] buf = new short[neutralUnits.count + playerUnits.count + enemyUnits.count];
		// Which lists are scanned depends on the unit's own list and on kind: a player unit (code
		// 1) gets players for kind 1 and enemies and neutrals for kind 2; an enemy gets enemies
		// for kind 1 and the rest for kind 2; a neutral gets neutrals for kind 1 and players and
		// enemies for kind 2.
		if (((listCode == 1 && kind == 1)
				|| (listCode == 2 && kind == 2)
				|| (listCode == 4 && kind == 2)) && playerUnits.count > 0) {
			Object[] items = playerUnits.items;
			short idx = (short) playerUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				Unit other = (Unit) items[idx];
				// Player units that isHidden reports are skipped; enemy and neutral units are
				// never checked for it.
				if (other != unit && isWithinReach(unit.pos, other.pos)
						&& !isHidden(other)) {
					short slot = count;
					count++;
					buf[slot] = unitKeys
							.getChildren(other.getId())[0];
				}
			}
		}
		if (((listCode == 1 && kind == 2)
				|| (listCode == 2 && kind == 1)
				|| (listCode == 4 && kind == 2))
				&& enemyUnits.count > 0) {
			Object[] items = enemyUnits.items;
			short idx = (short) enemyUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				PackedCoords other = (Unit) items[idx];
				if (other != unit && isWithinReach(unit.pos, other.pos)) {
					short slot = count;
					count++;
					buf[slot] = unitKeys
							.getChildren(other.getId())[0];
				}
			}
		}
		if (((listCode == 1 && kind == 2)
				|| (listCode == 2 && kind == 2)
				|| (listCode == 4 && kind == 1))
				&& neutralUnits.count > 0) {
			Object[] items = neutralUnits.items;
			short idx = (short) neutralUnits.count;
			while (true) {
				idx--;
				if (idx < 0) {
					break;
				}
				PackedCoords other = (Unit) items[idx];
				if (other != unit && isWithinReach(unit.pos, other.pos)) {
					short slot = count;
					count++;
					buf[slot] = unitKeys
							.getChildren(other.getId())[0];
				}
			}
		}
		// Returns null, not an empty array, when nothing matched; callers must check for null.
		if (buf != null && count > 0) {
			found = new short[count];
			short idx = (short) found.length;
			while (true) {
				idx--;
				if (idx < 0) {
					return found;
				}
				found[idx] = buf[idx];
			}
		}
		return found;
	}

	private static final short bannerForResult(int i) {
		int index = 0;
		switch (i) {
			case -3:
				index = 212;
				break;
			case -2:
				index = 220;
				break;
			case -1:
				index = 211;
				break;
			case 0:
				index = 211;
				break;
		}
		return (short) index;
	}

	private final void selectListFor(short id) {
		if (playerUnits.get(id) != null) {
			activeList = playerUnits;
		} else if (enemyUnits.get(id) != null) {
			activeList = enemyUnits;
		} else if (neutralUnits.get(id) != null) {
			activeList = neutralUnits;
		}
	}

	// 1 = player list, 2 = enemy list, 4 = neutral list, 0 = none
	private final short listCodeOf(short id) {
		int code = 0;
		if (playerUnits.get(id) != null) {
			code = 1;
		} else if (enemyUnits.get(id) != null) {
			code = 2;
		} else if (neutralUnits.get(id) != null) {
			code = 4;
		}
		return (short) code;
	}

	public static final int evaluateStatus(Unit unit) {
		if (unit.stats[0] >= unit.stats[5]
				&& unit.stats[21] >= unit.stats[6])
			return 1;
		else
			return -3;
	}

	public static final boolean hasSkillInSlot(Unit unit, int skill) {
		boolean active = false;
		switch (skill) {
			case 29:
				active = unit.stats[29] > 0;
				break;
			case 30:
				active = unit.stats[30] > 0;
				break;
			case 31:
				active = unit.stats[31] > 0;
				break;
		}
		return active;
	}

	// Crossing 75, 150 and 300 experience unlocks the three skill slots.
	public final short advanceExperience(Unit unit, int amount,
			boolean silent) {
		short unitClass = unit.stats[11];
		short result = (short) -1;
		short oldXp = unit.stats[33];
		// silent treats the amount as the whole experience total starting from zero, so every
		// threshold up to the amount fires again and no action is queued.
		int newXp = oldXp + amount;
		if (silent) {
			oldXp = (short) 0;
			newXp = amount;
		}
		// Each threshold fires only when crossed in this call; a gain from 70 to 310 fires all
		// three in order, and result ends as the last skill granted.
		if (oldXp < 75 && newXp >= 75) {
			if (GameData.skillIds[unitClass][0] > 0) {
				result = GameData.skillIds[unitClass][0];
				unit.stats[29] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			// stats[19] records how many thresholds are passed, even when the level's skill slot
			// is empty.
			unit.stats[19] = 1;
		}
		if (oldXp < 150 && newXp >= 150) {
			if (GameData.skillIds[unitClass][1] > 0) {
				result = GameData.skillIds[unitClass][1];
				unit.stats[30] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			unit.stats[19] = 2;
		}
		if (oldXp < 300 && newXp >= 300) {
			if (GameData.skillIds[unitClass][2] > 0) {
				result = GameData.skillIds[unitClass][2];
				unit.stats[31] = result;
				if (!silent) {
					enqueueAction(8, unit, new Short(result));
				}
				applyLevelBonus(unit, result);
			}
			unit.stats[19] = 3;
		}
		unit.stats[33] = (short) newXp;
		// updateCheapestActionCost runs only when a skill was granted or on a silent rebuild.
		if (result >= 0 || silent) {
			updateCheapestActionCost(unit);
		}
		return result;
	}

	private final void applyLevelBonus(Unit unit, short skill) {
		switch (skill) {
			case 1:
				unit.stats[9] = skill;
				break;
			case 4:
				unit.stats[9] = skill;
				break;
			case 24:
				unit.stats[9] = skill;
				break;
			case 28:
				// Skill 28 doubles stats[22] each time it is applied.
				unit.stats[22] += unit.stats[22];
				break;
		}
	}

	public final Unit findTarget(short ownSide, short order) {
		Unit target = null;
		if (ownSide == 2) {
			target = findBestUnit(target, neutralUnits, order);
		} else if (ownSide == 4) {
			target = findBestUnit(target, enemyUnits, order);
		}
		// The player list is always searched last, so a player unit can replace a neutral or enemy
		// found before it.
		return findBestUnit(target, playerUnits, order);
	}

	public final Unit findBestUnit(Unit best, TileGraph group,
			short order) {
		// Visits units from the last index down; on equal midpoints the earlier-seen candidate
		// stays.
		int k = (short) group.count;
		while (--k >= 0) {
			Unit candidate = (Unit) group.items[k];
			if (isWithinReach(activeUnit.pos, candidate.pos)
					&& candidate.stats[16] > 0) {
				if (best == null) {
					best = candidate;
					continue;
				}
				// The midpoint is (stats[7] + stats[8]) / 2, since + binds tighter than >>; with
				// 10 and 15 it is 12. Mode 0 keeps the lowest midpoint, any other mode the
				// highest.
				int candMid = candidate.stats[8] + candidate.stats[7]
						>> 1;
				int bestMid = best.stats[8] + best.stats[7] >> 1;
				if (order == 0) {
					if (bestMid > candMid) {
						best = candidate;
					}
					continue;
				}
				if (bestMid < candMid) {
					best = candidate;
				}
			}
		}
		return best;
	}

	public final Unit findWeakestUnit() {
		Unit weakest = null;
		int k = enemyUnits.count;
		while (--k >= 0) {
			Unit candidate = (Unit) enemyUnits.items[k];
			if (isWithinReach(activeUnit.pos, candidate.pos)
					&& candidate.stats[24] - candidate.stats[16] > 0) {
				if (weakest == null) {
					weakest = candidate;
					continue;
				}
				if (candidate.stats[16] < weakest.stats[16]) {
					weakest = candidate;
				}
			}
		}
		return weakest;
	}

	public final boolean tryUseSkill(Unit unit, Unit target,
			short unitClass, short skillTarget) {
		short statIndex = 0;
		for (short slot = 0; slot < 3; slot++) {
			switch (slot) {
				case 0:
					statIndex = 29;
					break;
				case 1:
					statIndex = 30;
					break;
				case 2:
					statIndex = 31;
					break;
			}
			// Slots are tried in order 0, 1, 2 and the first usable one is taken, which sets the
			// cursor on the target and enters state 21.
			if (hasSkillInSlot(unit, statIndex)
					&& GameData.skillIds[unitClass][slot] > 0
					&& GameData.actionTable[GameData.skillIds[unitClass][slot]][11] == skillTarget
					&& canUseSkill(unit, unit.stats[statIndex]) == 1) {
				cursorPos[0] = target.pos[0];
				cursorPos[1] = target.pos[1];
				// Skills that end in an attack (6, 23) go on to state 18, which strikes attackTarget.
				this.attackTarget = target;
				setState(21, GameData.skillIds[unitClass][slot], true);
				return true;
			}
		}
		return false;
	}

	public final void moveTowards(Unit unit, Unit target) {
		movePath = computePath(unit, target.pos, 2);
		moveCursorTo(target.pos);
		this.attackTarget = target;
		state = 18;
		subState = 3;
	}

	/**
	 * Moves away from the anchor by stats[28] along both axes, on the diagonal opposite the
	 * anchor's quadrant; findFreeTile then adjusts the point. Returns null when there is no
	 * anchor.
	 */
	public final short[] computeRetreatPoint(Unit unit) {
		short[] result = null;
		int quadrant = 0;
		PackedCoords anchor = findTarget((short) 2, (short) 1);
		if (anchor != null) {
			if (anchor.pos[0] <= unit.pos[0]
					&& anchor.pos[1] <= unit.pos[1]) {
				quadrant = 1;
			} else if (anchor.pos[0] > unit.pos[0]
					&& anchor.pos[1] <= unit.pos[1]) {
				quadrant = 2;
			} else if (anchor.pos[0] > unit.pos[0]
					&& anchor.pos[1] > unit.pos[1]) {
				quadrant = 3;
			} else if (anchor.pos[0] <= unit.pos[0]
					&& anchor.pos[1] > unit.pos[1]) {
				quadrant = 4;
			}
			short[] point = new short[2];
			switch (quadrant) {
				case 1:
					point[0] = (short) (unit.pos[0] + unit.stats[28]);
					point[1] = (short) (unit.pos[1] + unit.stats[28]);
					break;
				case 2:
					point[0] = (short) (unit.pos[0] - unit.stats[28]);
					point[1] = (short) (unit.pos[1] + unit.stats[28]);
					break;
				case 3:
					point[0] = (short) (unit.pos[0] - unit.stats[28]);
					point[1] = (short) (unit.pos[1] - unit.stats[28]);
					break;
				case 4:
					point[0] = (short) (unit.pos[0] + unit.stats[28]);
					point[1] = (short) (unit.pos[1] - unit.stats[28]);
					break;
			}
			result = findFreeTile(point);
		}
		return result;
	}

	public final boolean isAdjacent(short[] first,
			short[] second) {
		// Manhattan distance of at most 1, so a tile counts as adjacent to itself but diagonals do
		// not.
		return Math.abs(first[0] - second[0])
				+ Math.abs(first[1] - second[1]) <= 1;
	}

	public final void engageEnemy(Unit unit, short unitClass,
			short unitLevel) {
		Unit enemy = chooseTarget(unit);
		if (enemy != null) {
			// Integer math: with stats[24] of 55 the threshold is 16, so stats[16] of 15 counts as
			// below 30 percent.
			int threshold = unit.stats[24] * 30 / 100;
			if (unit.stats[16] < threshold && unitLevel > 0) {
				if (!tryUseSkill(unit, enemy, unitClass, (short) 1)) {
					moveTowards(unit, enemy);
				}
			} else {
				moveTowards(unit, enemy);
			}
		} else {
			subState = 7;
		}
	}

	public final void planTurn(Unit unit, short behaviour,
			short unitClass, short unitLevel) {
		boolean acted = false;
		boolean actedWeakest = false;
		// Below 30 percent of its health, as in the low-health test below, a kind-3 unit keeps
		// away from its enemies.
		short lowHealth = (short) (activeUnit.stats[24] * 30 / 100);
		if (behaviour == 3 && activeUnit.stats[16] < lowHealth) {
			short[] allyPos = new short[2];
			short[] enemyIds = collectTargets(activeUnit,
					(short) 2);
			if (enemyIds != null && enemyIds.length > 0) {
				short[] retreatPos = computeRetreatPoint(activeUnit);
				// computeRetreatPoint can return null, which would throw here.
				cursorPos[0] = retreatPos[0];
				cursorPos[1] = retreatPos[1];
				movePath = computePath(activeUnit, retreatPos, 1);
				setState(19, 1, true);
			} else {
				short[] allyIds = collectTargets(activeUnit,
						(short) 1);
				if (allyIds != null && allyIds.length > 0) {
					PackedCoords firstAlly = getUnitById(allyIds[0]);
					allyPos[0] = firstAlly.pos[0];
					allyPos[1] = firstAlly.pos[1];
					cursorPos[0] = allyPos[0];
					cursorPos[1] = allyPos[1];
					if (isAdjacent(activeUnit.pos, firstAlly.pos)) {
						subState = 7;
					} else {
						short[] freeTile = findFreeTile(allyPos);
						movePath = computePath(activeUnit, freeTile, 1);
						setState(19, 1, true);
					}
				} else {
					subState = 7;
				}
			}
		} else {
			int threshold = activeUnit.stats[24] * 30 / 100;
			if (activeUnit.stats[16] < threshold) {
				Unit foe = chooseTarget(unit);
				if (foe != null) {
					acted = tryUseSkill(activeUnit, foe, unitClass,
							(short) 2);
				}
			}
			if (!acted) {
				Unit weakest = findWeakestUnit();
				if (weakest != null) {
					actedWeakest = tryUseSkill(activeUnit, weakest,
							unitClass, (short) 0);
				}
				if (!actedWeakest) {
					Unit nearest = chooseTarget(unit);
					if (nearest != null) {
						if (!tryUseSkill(activeUnit, nearest, unitClass,
								(short) 1)) {
							moveTowards(activeUnit, nearest);
						}
					} else {
						subState = 7;
					}
				}
			}
		}
	}

	private boolean isWalkable(int x, int y) {
		if (!inBounds(x, y)) {
			return false;
		}
		// A tile is walkable only when it is in bounds, not marked blocked, holds no unit in slot
		// 1, and any effect in slot 0 is alive.
		if (terrainLayer.tiles[y][x] == 1) {
			return false;
		}
		Object[] occupant = unitLayer.cellAt((byte) x, (byte) y);
		if (occupant[1] != null) {
			return false;
		}
		if (occupant[0] != null
				&& !((Effect) occupant[0]).alive) {
			return false;
		}
		return true;
	}

	private boolean inBounds(int x, int y) {
		// Rows come from unitLayer.tiles and columns from its first row, so all rows are taken to be as
		// long as row 0.
		if (y < 0 || y - unitLayer.tiles.length >= 0) {
			return false;
		}
		if (x < 0 || x - unitLayer.tiles[0].length >= 0) {
			return false;
		}
		return true;
	}

	private void refreshEffectIcons(short side) {
		short pieceId = 0;
		switch (side) {
			case 1:
				leftIconPositions = new TileGraph();
				leftIconSpeeds = new TileGraph();
				leftIconStates = new TileGraph();
				pieceId = unitKeys.getChildren(activeUnit.getId())[0];
				break;
			case 2:
				rightIconPositions = new TileGraph();
				rightIconSpeeds = new TileGraph();
				rightIconStates = new TileGraph();
				pieceId = getUnitIdAt((byte) cursorPos[0], (byte) cursorPos[1]);
				break;
		}
		// The active unit's piece or the unit under the cursor selects whose effects fill the column.
		if (pieceId >= 0) {
			short[] ids = actionBearers.keysWithValue(pieceId);
			if (ids != null) {
				for (int k = 0; k < ids.length; k++) {
					slideInIcon(actionTypes.getChildren(ids[k])[0], side);
				}
			}
		}
	}

	private void placeMarker(Unit unit, short kind) {
		if (kind != 3) {
			short id = unit.getId();
			// Any earlier effect for this unit is detached and released before the new one is
			// stored, so each unit has at most one effect.
			if (sideMarkers.getChildren(id) != null) {
				Effect old = (Effect) sideMarkers.get(id);
				overlayLayer.removeObject(old);
				sideMarkers.remove(id);
				old.release();
			}
			Effect created = new Effect(markerSprites[kind],
					unit.pos[0], unit.pos[1], true);
			sideMarkers.put(id, created);
			try {
				overlayLayer.addObject(created, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void moveMarker(Unit unit) {
		short id = unit.getId();
		if (sideMarkers.get(id) != null) {
			PackedCoords eff = (Effect) sideMarkers.get(id);
			overlayLayer.removeById(eff.getId());
			eff.pos[0] = unit.pos[0];
			eff.pos[1] = unit.pos[1];
			try {
				overlayLayer.addObject(eff, true);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void removeMarker(Unit unit) {
		short id = unit.getId();
		if (sideMarkers.get(id) != null) {
			PackedCoords eff = (Effect) sideMarkers.get(id);
			overlayLayer.removeById(eff.getId());
		}
	}

	private void drawTextMenu(int[] pos, int[] size,
			int selected) {
		boolean paged = false;
		if (textPages.length - 1 > 0) {
			paged = true;
		}
		drawPanel(pos, size, false, paged, paged, false);
		if (paged) {
			drawCounterText(currentLine, textPages.length, pos, size);
		}
		int rows;
		// Trailing null rows are trimmed so the box is sized to the last label shown; a page with
		// every row null would run the index down to -1 and throw.
		for (rows = textPages[currentLine].length; textPages[currentLine][rows
				- 1] == null; rows--) {
		}
		int textHeight = lineSpacing * rows;
		for (int row = 0; row < rows; row++) {
			if (textPages[currentLine][row] != null) {
				centerBox(pos, size,
						textFont.charWidth * textPages[currentLine][row].length(),
						textHeight);
				textFont.drawText(
						graphics, textPages[currentLine][row], origin[0],
						origin[1] + row * lineSpacing,
						textFont.charWidth * textPages[currentLine][row].length(),
						textFont.lineHeight, 0,
						textPages[currentLine][row].length(), false, 0);
				if (selected == row) {
					Sprite arrow = icons[1];
					int offsetY = (textFont.lineHeight >> 1)
							- (icons[1].getHeight() >> 1);
					arrow.paint(
							graphics, origin[0] - 8,
							origin[1] + row * lineSpacing + offsetY, (byte) 0);
					arrow.paint(graphics,
							origin[0] + textFont.charWidth
									* textPages[currentLine][row].length() + 8,
							origin[1] + row * lineSpacing + offsetY, (byte) 0);
				}
			}
		}
	}

	private static final void copyStats(Unit source,
			Unit target) {
		int length = source.stats.length;
		// A new array is made each time, so the target never shares the stats array with the
		// source.
		target.stats = new short[length];
		int i = length;
		while (--i >= 0) {
			target.stats[i] = source.stats[i];
		}
	}

	private static final void initStats(ImageSource source,
			Unit unit) {
		int length = source.params.length;
		unit.stats = new short[length];
		int i = length;
		while (--i >= 0) {
			unit.stats[i] = source.params[i];
		}
	}

	// Record: entry count, action code, then unit id and experience of each player unit.
	private void saveGame() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytes);
		RecordStore store = null;
		int i = 0;
		short[] ids = null;
		StringBuffer name = null;
		switch (gameMode) {
			// gameMode picks the store name; any value other than 1 or 2 leaves name null, and the
			// first name.toString() call throws into the catch below, so nothing is saved.
			case 1:
				name = new StringBuffer("rs1");
				break;
			case 2:
				name = new StringBuffer("rsx");
				break;
		}
		try {
			String[] storeNames = RecordStore.listRecordStores();
			// listRecordStores returns null when the MIDlet has no record stores.
			int length = storeNames == null ? 0 : storeNames.length;
			// Any existing store of this name is deleted first, so the new store holds exactly one
			// record, the one added below.
			while (--length >= 0) {
				if (storeNames[length].equals(name.toString())) {
					RecordStore.deleteRecordStore(name.toString());
				}
			}
			if (playerUnits != null && playerUnits.count > 0) {
				i = playerUnits.count;
				ids = playerUnits.order;
			}
			// The first value is the number of UTF entries that follow it, including the action
			// code: two per player unit plus two, so 3 units give 8.
			dataOut.writeUTF(String.valueOf((short) (i * 2 + 2)));
			dataOut.writeUTF(String.valueOf(actionCode));
			if (playerUnits != null && playerUnits.count > 0) {
				for (int k = 0; k < i; k++) {
					// Only the unit id (stats[18]) and experience (stats[33]) are stored per unit, in

					// playerUnits.order order, so a loader must read units back in that same order.
					Unit unit = (Unit) playerUnits.get(ids[k]);
					short unitId = unit.stats[18];
					short xp = unit.stats[33];
					dataOut.writeUTF(String.valueOf(unitId));
					dataOut.writeUTF(String.valueOf(xp));
				}
			}
			byte[] data = bytes.toByteArray();
			store = RecordStore.openRecordStore(name.toString(), true);
			store.addRecord(data, 0, data.length);
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			try {
				// If openRecordStore was never reached, store is still null here and the close
				// throws into the inner catch, which only prints it.
				store.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}


	private final TileGraph loadRecords()
	{
		RecordStore store = null;
		DataInputStream dataIn = null;
		byte[] buf;
		ByteArrayInputStream bytesIn = null;
		this.loadedSave = new TileGraph();
		StringBuffer name = null;

		switch( this.gameMode )
		{
			case 1:
				name = new StringBuffer( "rs1" );
				break;
			case 2:
				name = new StringBuffer( "rsx" );
				break;
			default:
		}

		try
		{
			store = RecordStore.openRecordStore( name.toString(), true );

			buf = store.getRecord( 1 );
			bytesIn = new ByteArrayInputStream( buf );
			dataIn = new DataInputStream( bytesIn );

			short entryCount = Short.parseShort( dataIn.readUTF() );
			this.loadedSave.set( ( short ) -1, Short.parseShort( dataIn.readUTF() ) );

			for ( int i = ( entryCount >> 1 ) - 1; --i >= 0; )
			{
				this.loadedSave.set( Short.parseShort( dataIn.readUTF() ), Short.parseShort( dataIn.readUTF() ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}

		return this.loadedSave;
	}

	private void resetCaches()
	{
		this.actionIcons = new Sprite[ GameData.actionTable.length ];

		int iii = -1;

		for ( iii = GameData.actionTable.length; --iii > 0; )
		{
			this.actionIcons[ iii ] = null;
		}

		Sprite icon = ( Sprite ) this.resources.load( ( short ) 144, false );
		icon.setListener( null );
		icon.transform[ 0 ] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
		icon.offset[ 0 ] -= icon.getWidth();
		this.actionIcons[ 0 ] = icon;
			
		this.leftIconPositions = new TileGraph();
		this.leftIconStates = new TileGraph();
		this.leftIconSpeeds = new TileGraph();
		this.rightIconPositions = new TileGraph();
		this.rightIconStates = new TileGraph();
		this.rightIconSpeeds = new TileGraph();
	}

	private void setupLayout( int x, int y, int width, int height )
	{
		this.panelPos = new int[ 4 ][];
		this.panelPos[ 0 ] = new int[ 2 ];
		this.panelPos[ 0 ][ 0 ] = x;
		this.panelPos[ 0 ][ 1 ] = y;

		this.panelSize = new int[ 2 ][];
		this.panelSize[ 0 ] = new int[ 2 ];
		this.panelSize[ 0 ][ 0 ] = width;
		this.panelSize[ 0 ][ 1 ] = height;

		int rowHeight = this.font.lineHeight + 5;
		int visibleLines = this.panelSize[ 0 ][ 1 ] / rowHeight - 1;
		
		Sprite panelSpr = this.icons[ 6 ];

		// visible line count and top of the text
		this.panelPos[ 1 ] = new int[ 2 ];
		this.panelPos[ 1 ][ 0 ] = visibleLines;
		this.panelPos[ 1 ][ 1 ] = this.panelPos[ 0 ][ 1 ];

		// top and bottom line rows covered after drawing the text
		this.panelPos[ 2 ] = new int[ 2 ];
		this.panelPos[ 2 ][ 0 ] = this.panelPos[ 0 ][ 0 ] + panelSpr.getWidth();
		this.panelPos[ 2 ][ 1 ] = this.panelPos[ 0 ][ 1 ] + 2;

		this.panelPos[ 3 ] = new int[ 2 ];
		this.panelPos[ 3 ][ 0 ] = this.panelPos[ 0 ][ 0 ] + panelSpr.getWidth();
		this.panelPos[ 3 ][ 1 ] = this.panelPos[ 0 ][ 1 ] + this.panelSize[ 0 ][ 1 ] - rowHeight - 1;

		this.panelSize[ 1 ] = new int[ 2 ];
		this.panelSize[ 1 ][ 0 ] = this.panelSize[ 0 ][ 0 ] - ( panelSpr.getWidth() << 1 );
		this.panelSize[ 1 ][ 1 ] = rowHeight;

		this.scrolledLines = 0;
	}

	private void renderScrollingText( int doneState, int doneSubState )
	{
		if ( this.stateTimer + 75 < System.currentTimeMillis() )
		{
			this.fillScreen( 6697830 );

			this.drawPanel( this.panelPos[ 0 ], this.panelSize[ 0 ], false, false, false, false );

			int visibleLines = this.panelPos[ 1 ][ 0 ];
			int lineCount = this.lines.length;
			int firstRow = visibleLines - this.scrolledLines - 1;
			StringBuffer line;
			
			int rowHeight = this.font.lineHeight + 5;
			int top = this.panelPos[ 1 ][ 1 ] + rowHeight;
			if ( this.scrolledLines > lineCount + visibleLines )
			{
				this.setState( doneState, doneSubState, false );
			}
			
			for ( int row = 0; row < visibleLines; row++ )
			{
				if ( row < firstRow )
				{
					line = new StringBuffer( "" );
				}
				else if ( row - firstRow >= lineCount )
				{
					line = new StringBuffer( "" );
				}
				else
				{
					line = this.lines[ row - firstRow ];
				}
		
				int y = top + rowHeight * row - this.scrollOffset;
				
				this.centerOn( this.font.charWidth * line.length(), this.font.lineHeight );
				this.font.drawText( this.graphics, line, this.origin[ 0 ], y, this.font.charWidth * line.length(), this.font.lineHeight, 0, line.length(), false, 0 );
			}
			
			this.graphics.setColor( 16764006 );
			this.graphics.fillRect( this.panelPos[ 2 ][ 0 ], this.panelPos[ 2 ][ 1 ], this.panelSize[ 1 ][ 0 ], this.panelSize[ 1 ][ 1 ] );
			this.graphics.fillRect( this.panelPos[ 3 ][ 0 ], this.panelPos[ 3 ][ 1 ], this.panelSize[ 1 ][ 0 ], this.panelSize[ 1 ][ 1 ] );

			if ( this.scrollOffset + 1 >= rowHeight )
			{
				this.scrollOffset -= rowHeight;
				this.scrolledLines++;
			}
			else
			{
				if ( this.heldKey > 0 )
				{
					this.scrollOffset += 2;
				}

				this.scrollOffset += 1;
			}

			this.stateTimer = System.currentTimeMillis();
		}
	}

	private boolean hasSaveRecord()
	{
		boolean found = false;

		String[] storeNames = RecordStore.listRecordStores();

		if ( storeNames != null && storeNames.length > 0 )
		{
			for ( int iii = storeNames.length; --iii >= 0;  )
			{
				if ( storeNames[ iii ].equals( "rs1" ) )
				{
					found = true;
				}
			}
		}

		return found;
	}

	private void processQueue()
	{
		// store location
		ConquerCanvas.this.returnState = ConquerCanvas.this.state;
		ConquerCanvas.this.returnSubState = ConquerCanvas.this.subState;

		int actionType = ( ( Integer ) this.pendingTypes.firstElement() ).intValue();

		switch ( actionType )
		{
			case 2:

				this.scriptStep = ((Short)this.pendingArgs.firstElement()).shortValue();
				this.setState( 26, 0, false );

				// clear out this id from game plan.
				this.pendingTypes.removeElementAt( 0 );
				this.pendingArgs.removeElementAt( 0 );
				this.pendingSkillIds.removeElementAt( 0 );
				break;
				
			case 3:

				this.scriptStep = ((Short)this.pendingArgs.firstElement()).shortValue();

				this.executeCurrentAction();
				
				// clear out this id from game plan.
				this.pendingTypes.removeElementAt( 0 );
				this.pendingArgs.removeElementAt( 0 );
				this.pendingSkillIds.removeElementAt( 0 );
				break;

			case 8:
				this.setState( 28, 0, false );
				break;
		}
	}

	private void enqueueAction( int actionType, Object subject, Object argument )
	{
		Integer action = new Integer( actionType );
		
		this.pendingTypes.addElement( action );
		this.pendingArgs.addElement( subject );
		this.pendingSkillIds.addElement( argument );
	}
	
	private Unit chooseTarget( Unit unit )
	{
		int iii;
		Unit target = null;
		Unit candidate = null;

		// The target cached this turn is kept while it stands; once struck down, one is chosen anew.
		if ( this.targetCache.get( unit.getId() ) != null && ( ( Unit ) this.targetCache.get( unit.getId() ) ).stats[ 16 ] > 0 )
		{
			target = ( Unit ) this.targetCache.get( unit.getId() );
		}
		else
		{
			Unit enemy_u = null;
			short[] enemyIds = this.collectTargets( unit, ( short ) 2 );
			Vector candidates = new Vector();
			
			if ( enemyIds != null )
			{
				for ( iii = enemyIds.length; --iii >= 0;  )
				{
					enemy_u = this.findUnit( enemyIds[ iii ] );
					candidates.addElement( enemy_u );
				}
			}

			while ( candidates.size() > 0 )
			{
				int roll = -1;
					
				short[] pieceIds = new short[ candidates.size() ];
				for ( iii = candidates.size(); --iii >= 0;  )
				{
					Unit e = ( Unit ) candidates.elementAt( iii );
					pieceIds[ iii ] = this.unitKeys.getChildren( e.getId() )[ 0 ];
				}
					
				if ( pieceIds == null || pieceIds.length == 0 )
				{
					candidates.removeAllElements();
				}
				else if ( pieceIds.length == 1 )
				{
					target = this.findUnit( pieceIds[ 0 ] );
				}
				else
				{
					// prefer units that are low on health
					TileGraph weakTargets = new TileGraph();
						
					for ( iii = pieceIds.length; --iii >= 0;  )
					{
						candidate = this.findUnit( pieceIds[ iii ] );
						
						if ( candidate != null && candidate.stats[ 16 ] < candidate.stats[ 24 ] * 20 / 100 )
						{
							weakTargets.put( pieceIds[ iii ], candidate );
						}
					}
						
					if ( weakTargets.count > 0 )
					{
						roll = Math.abs( this.random.nextInt() % weakTargets.count );
						roll = ( short ) roll;
						target = (Unit)weakTargets.items[ roll ];
					}
					else if ( Math.abs( this.random.nextInt() % 100 ) < 50 )
					{
						target = this.findTarget( ( short ) 4, ( short ) 0 );
					}
					else
					{
						roll = Math.abs( this.random.nextInt() % pieceIds.length );
						roll = ( short ) roll;
						target = this.findUnit( pieceIds[ roll ] );
					}

				}


				if ( target != null )
				{
					this.movePath = this.computePath( unit, target.pos, 2 );
						
					if ( this.movePath.length > 0 )
					{
						this.targetCache.put( unit.getId(), target );
						candidates.removeAllElements();
					}
					else
					{
						candidates.removeElement( target );
						target = null;
					}
				}
			}
			
		}
		
		return target;
	}

	private boolean applyTileEffect( Unit unit )
	{
		int iii;
		int jjj;
		boolean handled = false;
		byte tile = this.unitLayer.tiles[ unit.pos[ 1 ] ][ unit.pos[ 0 ] ];
		
		if ( this.triggerTable != null )
		{
			short[] trigger = this.triggerTable.getChildren( tile );
			
			if ( trigger != null )
			{
				switch ( trigger[ 1 ] )
				{
					case 2:
						if ( trigger.length > 1 )
						{
							this.scriptStep = trigger[ 2 ];
						}
						else
						{
							this.scriptStep = trigger[ 0 ];
						}
						
						handled = true;
						this.setState( 26, 0, false );
						break;
						
					case 3:
					
						if ( trigger.length > 1 )
						{
							this.scriptStep = trigger[ 2 ];
						}
						else
						{
							this.scriptStep = trigger[ 0 ];
						}
						
						handled = this.executeCurrentAction();
						break;

					case 7:
					
						if ( trigger.length > 1 )
						{
							this.scriptStep = trigger[ 2 ];
						}
						else
						{
							this.scriptStep = trigger[ 0 ];
						}

						handled = this.evaluateTrigger( null, this.scriptStep );
						break;

				}

				if ( !handled || trigger[ 0 ] != 0 )
				{
					return false;
				}

				// a one-shot trigger is removed from every tile it covers
				for ( iii = this.unitLayer.tiles.length; --iii >= 0;  )
				{
					for ( jjj = this.unitLayer.tiles[ 0 ].length; --jjj >= 0;  )
					{
						if ( this.unitLayer.tiles[ iii ][ jjj ] == tile )
						{
							this.unitLayer.tiles[ iii ][ jjj ] = 0;
						}
					}
				}
				
			}
		}

		return handled;
	}

	private final void updateCheapestActionCost( Unit unit )
	{
		int cheapest = unit.stats[ 26 ];

		cheapest = Math.min( cheapest, unit.stats[ 5 ] );
		short skill = unit.stats[ 29 ];

		if ( skill >= 0 )
		{
			cheapest = Math.min( cheapest, GameData.actionTable[ skill ][ 4 ] );
		}

		skill = unit.stats[ 30 ];

		if ( skill >= 0 )
		{
			cheapest = Math.min( cheapest, GameData.actionTable[ skill ][ 4 ] );
		}

		skill = unit.stats[ 31 ];

		if ( skill >= 0 )
		{
			cheapest = Math.min( cheapest, GameData.actionTable[ skill ][ 4 ] );
		}

		unit.stats[ 20 ] = ( short ) cheapest;
	}

	private final void markStartTime()
	{
		this.startTime = System.currentTimeMillis();
	}

	private final void logElapsedTime( String str )
	{
		long cur_time = System.currentTimeMillis();
		long elapsed_t = cur_time - this.startTime;
		System.out.println( "TIME " + str + ": " + elapsed_t );
	}

	private final Sprite getActionIcon( int index )
	{
		if ( this.actionIcons[ index ] != null )
		{
			return this.actionIcons[ index ];
		}
		else
		{
			Sprite icon = ( Sprite ) this.resources.load( GameData.actionTable[ index ][ 10 ], false );
			icon.setListener( null );
			icon.transform[ 0 ] = javax.microedition.lcdui.game.Sprite.TRANS_MIRROR;
			icon.offset[ 0 ] -= icon.getWidth();
			this.actionIcons[ index ] = icon;
			return icon;
		}
	}

	private final void resetState()
	{
		this.actionValues = new TileGraph();
		this.actionDecrements = new TileGraph();
		this.lastEffectId = 0;
		this.effectIds = new Vector();
		this.actionDurations = new TileGraph();
		this.actionCasters = new TileGraph();
		this.actionBearers = new TileGraph();
		this.actionTypes = new TileGraph();
		this.actionMagnitudes = new TileGraph();

		this.leftIconPositions = new TileGraph();
		this.leftIconStates = new TileGraph();
		this.leftIconSpeeds = new TileGraph();
		this.rightIconPositions = new TileGraph();
		this.rightIconStates = new TileGraph();
		this.rightIconSpeeds = new TileGraph();

		this.activeList = new TileGraph();
		this.neutralUnits = new TileGraph();
		this.corpseUnits = new TileGraph();
		this.deadList = new TileGraph();
		this.animations = new TileGraph();
		this.enemyUnits = new TileGraph();
		this.playerUnits = new TileGraph();
		this.unitKeys = new TileGraph();
		this.sideMarkers = new TileGraph();
		this.targetCache = new TileGraph();

		this.currentQueue = new Vector();
		this.neutralQueue = new Vector();
		this.enemyQueue = new Vector();
		this.playerQueue = new Vector();

		this.spawnTable = null;
		this.triggerTable = null;
		this.scriptDialogs = null;
		this.scriptTests = null;
		this.actions = null;
		this.eventTable = null;
		this.objectFactory = null;

		this.pendingTypes = new Vector();
		this.pendingArgs = new Vector();
		this.pendingSkillIds = new Vector();

		this.movePath = null;
		this.terrainLayer = null;
		this.overlayLayer = null;
		this.unitLayer = null;
		this.backdrop = null;

		this.nextState = 0;
		this.nextSubState = 0;
		this.resumeState = 0;
		this.resumeSubState = 0;
		this.actingUnitId = 0;
		this.firstUnitId = 0;
		this.activeUnit = null;

		if ( this.currentSprite != null )
		{
			this.currentSprite.release();
		}

		this.currentSprite = null;
		this.infoActionIds = null;
		this.infoSelection = null;
		this.textBuffer = new StringBuffer();

		this.lines = null;
		this.textPages = null;
		this.scratchY = 0;
		this.scratchX = 0;
		this.origin = new int[ 2 ];
		this.menuLabels = new Vector();
		this.menuValues = new Vector();

		System.gc();
	}

	private final boolean isHidden( Unit unit )
	{
		short[] hideIds = this.actionTypes.keysWithValue( ( short ) 5 );
		boolean hidden = false;

		if ( hideIds != null && unit != null )
		{
			short pieceId = this.unitKeys.getChildren( unit.getId() )[ 0 ];

			for ( int iii = hideIds.length; --iii >= 0;  )
			{
				short bearerId = this.actionBearers.getChildren( hideIds[ iii ] )[ 0 ];

				if ( bearerId == pieceId )
				{
					hidden = true;
					this.scratchY = hideIds[ iii ];
				}
			}
		}

		return hidden;
	}
	
    public final boolean downloadData( short fileId ) 
    {
        HttpConnection conn = null;
        InputStream stream = null;
 		long entryCount = 0;
		boolean result = false;
		
        try 
        {
            conn = (HttpConnection) Connector.open("http://test.example/14.bw");

            if (conn.getResponseCode() == HttpConnection.HTTP_OK) 

            {
                stream = conn.openInputStream();

                if (stream != null) 
                {
                    if ( this.resources.isLoaded( fileId ) == true)
                    {
                    	result = true;
                    }
                    else
                    {
                    	this.resources.releaseAll();
                    	this.resources.setReady(false);
	                    this.resources.beginLoad();
                    	this.resources.loadSection((byte)21, stream, this);
                    	this.resources.loadSection((byte)10, stream, this);
                    	this.resources.loadSection((byte)12, stream, this);
                    	this.resources.loadSection((byte)16, stream, this);
                    	this.resources.loadSection((byte)18, stream, this);
                    	entryCount = this.resources.loadSection((byte)20, stream, this);

                    	if ( entryCount > -1 )
                    	{
                    		result = true;
                		}
            		}
        		}
        	}
        } 
        catch ( IOException ioe ) 
        {
            ioe.printStackTrace();
        } 
        finally 
        {
            try 
            {
                // Release resources
                if ( stream != null ) 
                {
                    stream.close();
                    stream = null;
                }

                if ( conn != null ) 
                {
                    conn.close();
                    conn = null;
                }
            } 
            catch ( Exception e ) 
            {
            	e.printStackTrace();
            }
        }

		return result;
    }

    public final void loadMusic( String filename, String contentType )
    {
    	InputStream in = null;
    	
		try
		{
			in = this.getClass().getResourceAsStream( filename );
			
	        if ( this.music == null )
	        {
		        this.music = Manager.createPlayer( in, contentType );
    		}
		}
		catch ( IOException ioe ) 
		{
			ioe.printStackTrace();
		}
		catch ( MediaException me ) 
		{
			me.printStackTrace();
		}
    }

    public final void playMusic( int loopCount )
    {
        try
        {
			if ( this.music.getState() == Player.STARTED )

			{
				this.music.stop();
			}

			this.music.realize();
			this.music.setLoopCount( loopCount );

			this.music.start();
        }
        catch ( MediaException me ) 
        {
            me.printStackTrace();
        }
    }

	public final void saveSettings()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytes);
		byte[] byteData = null;
		RecordStore store = null;

		try
		{
			dataOut.writeInt( this.soundSetting );
			byteData = bytes.toByteArray();

			RecordStore.deleteRecordStore( "storito" );
				
			String[] storeNames = RecordStore.listRecordStores();
				
			if ( storeNames != null )
			{
				for ( int iii = storeNames.length; --iii >= 0;  )
				{
					if ( storeNames[ iii ].equals( "storito" ) )
					{
						try
						{
							RecordStore.deleteRecordStore( "storito" );
						}
						catch ( Exception e )
						{
							e.printStackTrace();
						}
					}
				}
			}

			store = RecordStore.openRecordStore( "storito", true );
			store.addRecord( byteData, 0, byteData.length );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	public final void loadSettings()
	{
		int setting = -1;
		byte[] byteData = null;
		ByteArrayInputStream bytesIn = null;
		DataInputStream dataIn = null;
		RecordStore store = null;
		
		try
		{
			store = RecordStore.openRecordStore( "storito", true );
				
			if ( store.getNumRecords() > 0 )
			{
				byteData = store.getRecord( 1 );
				bytesIn = new ByteArrayInputStream (byteData);
				dataIn = new DataInputStream (bytesIn);			
	
				setting = dataIn.readInt();
	
				switch ( setting )
				{
					case 0:
						this.soundSetting = 0;
						break;
						
					case 1:
						this.soundSetting = 1;
						break;
						
					default:
						this.soundSetting = 1;
				}
			}
			else
			{
				this.soundSetting = 1;
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				store.closeRecordStore();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	
}
