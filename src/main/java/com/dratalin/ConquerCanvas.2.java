package com.dratalin;

import com.engine.core.game.ui.AnimationListener;
import com.engine.core.game.ui.BitmapFont;
import com.engine.core.game.ui.DataGrid;
import com.engine.core.game.ui.DisplayCanvas;
import com.engine.core.game.ui.PositionedSprite;
import com.engine.core.game.ui.ResourceManager;
import com.engine.core.game.ui.SceneGraph;
import com.engine.core.game.ui.ScreenInfo;
import com.engine.core.game.ui.Sprite;
import com.engine.core.game.ui.TileLayer;
import com.engine.core.game.ui.Unit;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * The game canvas. Holds the game state and draws the screen for each
 * state of the game.
 */
public class ConquerCanvas extends DisplayCanvas implements Runnable, AnimationListener {

    private ResourceManager textRenderer     = null;           // Loads sprites and texts by resource id
    private Graphics       graphics         = null;           // The current (last) Graphics object
    private BitmapFont     font2            = null;           // The font used for all text
    private TileLayer      battlefield      = null;           // The tile map that is the battlefield
    private SceneGraph     tileGraph        = null;
    private Unit           hero             = null;           // The hero unit
    Sprite[]               icons            = null;           // Icons used for arrows, counters and bars
    private int                   bottomLimit      = 0;              // Y position where the lower intro picture stops
    private int                   activeSide       = 0;              // Y position where the upper intro picture stops
    private int           barBackColor     = 0;              // Outline color of the bar
    private int        barFillColor     = 0;              // Fill color of the bar
    private int[]       origin           = new int[2];     // Top-left corner of the last centered item in screen coords
    short                   boxHeight        = 0;              // Height of the dialog box with selected font
    short                   boxWidth         = 0;              // Width of the dialog box with selected font
    short                   lineHeight       = 0;              // Height of a line of text with the selected font

    short                   baseOffset       = 0;              // The base offset used for drawing the top info bar elements
    Sprite[]                statIcons        = new Sprite[3]; // Holds the 3 attribute icons
    private Sprite          currentSprite    = null;           // The sprite shown on the character panel
    private Sprite[]         sprites;                           // Intro pictures, or the item sprites of the character panel

    private int                   pageIndex        = 0;              // Holds the page index for multi-page panels
    private ScreenInfo            display          = null;           // The display of the device
    private int                   state            = 0;              // Master state of the application
    private int                   subState         = 0;              // Sub-state within the current state of the application
    private int                   baseX            = 0;
    private int                   baseY            = 0;
    private int                   endTileY         = 0;              // Sub-state to enter once the intro pictures are loaded
    private long                  lastFrameTime    = 0L;             // Overall state timer
    private long                  deadlineTime     = 0L;             // Time until which the selection highlight is shown
    private StringBuffer         textBuffer       = new StringBuffer(); // Buffer that holds the text to render on the screen
    private StringBuffer[] 
                         lines            = null;           // Lines of text used for multi-line dialogs
    private StringBuffer[][]
                         labelPairs       = null;           // The two option labels of each setting
    private Vector              menuValues       = null;           // Item ids of the menu rows; -1 when a row has no item
    private DataGrid itemData         = null;           // Data for items

    private int                   frameCount        = 0;           // Selected option of the first setting
    private int                   focusIndex       = 1;              // Selected option of the second setting
    private int                   mode             = 0;              // Above 0 the intro pictures move twice as fast
    int                     dialogResult     = 1;              // Contains a Dialog response
    private DataGrid playerUnits      = null;           // All the player units
    private Vector              events           = null;
    private short         firstUnitId      = -1;
    private DataGrid flagLayer        = null;
    private int                   currentLine      = 0;              // Selected row of the current list
    private short[]                 animState        = null;           // Selection indexes on the character panel
    private int[][]              levelLimits      = null;           // Positions of the parts of the current panel
    private int[][]              rectB            = null;           // Sizes of the parts of the current panel
    private short[][]           idTable          = null;           // Item ids listed on the character panel
    private short[][]           cells            = null;
    private Vector              deadUnits        = null;
    private int                   currentIndex    = -1;
    private short                   anchorY          = 0;
    private short                   layout[][]       = null;           // Rows of the list shown in state 2
    private short                   cursorIndex      = 0;
    Player                music              = null;           // The preloaded music

// ==================== Drawing and Update Logic Delegating Methods  ========================= //
    /**
     * Draws the screen of the current state and sub-state
     */
    public void drawFrame(Object aGc) {

        // The Graphics passed in is kept in a field because the helper draw methods paint through
        // this field rather than take a parameter.
        graphics = (Graphics) aGc;

        // Any exception thrown while drawing is caught at the end and ignored. The rest of that
        // frame is then not drawn, and state and subState keep whatever values they had when it
        // was thrown.
        try {

            switch (state) {

                case 1:
                    switch (subState) {

                        case 0:

                            // The intro ends once the upper picture has reached activeSide and the
                            // lower one bottomLimit. Both are checked with >= and <=, so a step
                            // that overshoots still ends the slide.
                            if ((((PositionedSprite) sprites[0]).position[1] >= activeSide) && (((PositionedSprite) sprites[1]).position[1] <= bottomLimit)) {

                                // After both pictures arrive, the frame is held for 1500 ms before
                                // the next pictures are laid out. Nothing is repainted during this
                                // wait, so the last painted frame stays on screen.
                                if ((lastFrameTime + 1500L) < System.currentTimeMillis()) {
                                    // Sprites 2 and 3 are stacked around the vertical centre.
                                    // Sprite 2 ends half its height above the centre line and
                                    // sprite 3 starts at the centre line.
                                    centerOn(sprites[2].getWidth(), sprites[2].getHeight());
                                    ((PositionedSprite) sprites[2]).position[0] = (short) (origin[0]);
                                    ((PositionedSprite) sprites[2]).position[1] = (short) ((display.getHeight() >> 1) - sprites[2].getHeight() - (sprites[2].getHeight() >> 1));
                                    centerOn(sprites[3].getWidth(), sprites[3].getHeight());
                                    ((PositionedSprite) sprites[3]).position[0] = (short) (origin[0]);
                                    ((PositionedSprite) sprites[3]).position[1] = (short) ((display.getHeight() >> 1));
                                    // From here lastFrameTime holds a deadline, not the last frame
                                    // time. Sub-state 10 shows its pictures until 2500 ms from
                                    // now.
                                    lastFrameTime = System.currentTimeMillis() + 2500L;
                                    subState = 10;
                                }

                                break;
                            }

                            // Outside fast mode the pictures move at most once every 20 ms. When
                            // mode is above 0 they move on every call, and each step is also
                            // doubled below.
                            if (lastFrameTime + 20L < System.currentTimeMillis() || mode > 0) {
                                fillScreen(16777215);

                                // The upper picture moves down 1 px per step, or 2 px in fast
                                // mode.
                                if ((((PositionedSprite) sprites[0]).position[1]) < activeSide) {
                                    if (mode > 0) {
                                        ((PositionedSprite) sprites[0]).position[1]++;
                                    }
                                    ((PositionedSprite) sprites[0]).position[1]++;
                                }

                                // The lower picture moves up 2 px per step, or 4 px in fast mode.
                                // For example, with a 320 px display and 100 px pictures, the
                                // upper one travels from -100 to 110, which is 210 steps. The
                                // lower one travels from 680 to 210, which is 235 steps.
                                if (((PositionedSprite) sprites[1]).position[1] > bottomLimit) {
                                    if (mode > 0) {
                                        ((PositionedSprite) sprites[1]).position[1] -= 2;
                                    }
                                    ((PositionedSprite) sprites[1]).position[1] -= 2;
                                }

                                // Both pictures are painted every step, even after one of them has
                                // stopped, because the screen was just cleared.
                                sprites[0].paint(graphics, ((PositionedSprite) sprites[0]).position[0], ((PositionedSprite) sprites[0]).position[1], (byte) 0);
                                sprites[1].paint(graphics, ((PositionedSprite) sprites[1]).position[0], ((PositionedSprite) sprites[1]).position[1], (byte) 0);

                                // The step time is taken after painting, so the next step waits 20
                                // ms from now.
                                lastFrameTime = System.currentTimeMillis();
                            }

                            break;

                        // Sub-state 1 builds the intro only once. It allocates a fresh six-slot
                        // array and then leaves this sub-state straight away.
                        case 1:
                            sprites = new Sprite[6];

                            sprites[0] = (Sprite) textRenderer.load((short) 205, false);
                            // The listener is cleared on each loaded sprite so that no animation
                            // callbacks reach this canvas.
                            sprites[0].setListener((AnimationListener) null);
                            centerOn(sprites[0].getWidth(), sprites[0].getHeight());
                            ((PositionedSprite) sprites[0]).position[0] = (short) (origin[0]);
                            ((PositionedSprite) sprites[0]).position[1] = (short) (-sprites[0].getHeight());
                            // activeSide is the y at which the upper picture is vertically
                            // centred, for example (320 / 2) - (100 / 2) = 110.
                            activeSide = (short) ((display.getHeight() >> 1) - (sprites[0].getHeight() >> 1));

                            sprites[1] = (Sprite) textRenderer.load((short) 204, false);
                            sprites[1].setListener((AnimationListener) null);
                            centerOn(sprites[1].getWidth(), sprites[1].getHeight());

                            // Distance the upper picture still has to travel; the lower one starts twice as far away
                            short travel = (short) ((display.getHeight() >> 1) - (sprites[0].getHeight() >> 1) - ((PositionedSprite) sprites[0]).position[1]);

                            ((PositionedSprite) sprites[1]).position[0] = (short) (origin[0]);
                            ((PositionedSprite) sprites[1]).position[1] = (short) ((display.getHeight() >> 1) + (travel << 1) + sprites[1].getHeight());
                            // bottomLimit uses the height of the upper picture, not the lower one.
                            // The lower picture stops at the bottom edge of the centred upper
                            // picture, for example 160 + 50 = 210.
                            bottomLimit = (short) ((display.getHeight() >> 1) + (sprites[0].getHeight() >> 1));

                            // Sprites 2, 3 and 4 are only loaded here. Their positions are set
                            // later, just before the sub-state that shows them.
                            sprites[2] = (Sprite) textRenderer.load((short) 202, false);
                            sprites[2].setListener((AnimationListener) null);
                            sprites[3] = (Sprite) textRenderer.load((short) 206, false);
                            sprites[3].setListener((AnimationListener) null);

                            sprites[4] = (Sprite) textRenderer.load((short) 203, false);
                            sprites[4].setListener((AnimationListener) null);
                            sprites[5] = (Sprite) textRenderer.load((short) 54, false);
                            sprites[5].setListener((AnimationListener) null);
                            // Sprite 5 is centred now because sub-state 11 paints it without
                            // laying it out again.
                            centerOn(sprites[5].getWidth(), sprites[5].getHeight());
                            ((PositionedSprite) sprites[5]).position[0] = (short) (origin[0]);
                            ((PositionedSprite) sprites[5]).position[1] = (short) (origin[1]);

                            // Which sub-state comes next is held in endTileY, so the same loading
                            // step can lead into different intro sequences.
                            subState = endTileY;

                            break;

                        case 6:
                            fillScreen(6697830);
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, false, false, false, true);

                            textRenderer.loadText((short) 33, true, textBuffer);
                            // This call is used only for the horizontal centring of the text. Its
                            // y comes from the box bottom minus two character widths.
                            centerOn(font2.charWidth * textBuffer.length(), boxHeight);
                            font2.drawText(graphics, textBuffer, origin[0], (origin[1] + boxHeight - (font2.charWidth << 1)), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            // The colour is set again after the text so that drawSidebar draws in
                            // the background colour.
                            graphics.setColor(6697830);
                            drawSidebar();
                            drawBanner((short) 217, 2);

                            break;

                        case 10:

                            // Sub-state 10 keeps showing sprites 2 and 3 until the deadline set on
                            // entry, then falls through to the dialog in sub-state 6.
                            if (lastFrameTime > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[2].paint(graphics, ((PositionedSprite) sprites[2]).position[0], ((PositionedSprite) sprites[2]).position[1], (byte) 0);
                                sprites[3].paint(graphics, ((PositionedSprite) sprites[3]).position[0], ((PositionedSprite) sprites[3]).position[1], (byte) 0);
                            } else {
                                subState = 6;
                            }

                            break;

                        // Sub-state 11 shows sprite 5 until its deadline. The caller must set
                        // lastFrameTime before entering it.
                        case 11:

                            if (lastFrameTime > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[5].paint(graphics, ((PositionedSprite) sprites[5]).position[0], ((PositionedSprite) sprites[5]).position[1], (byte) 0);
                            } else {
                                // Sprite 4 is placed so that its bottom edge sits on the centre
                                // line. Sprite 3 is placed half its height below the centre line.
                                centerOn(sprites[4].getWidth(), sprites[4].getHeight());
                                ((PositionedSprite) sprites[4]).position[0] = (short) (origin[0]);
                                ((PositionedSprite) sprites[4]).position[1] = (short) ((display.getHeight() >> 1) - sprites[4].getHeight());
                                centerOn(sprites[3].getWidth(), sprites[3].getHeight());
                                ((PositionedSprite) sprites[3]).position[0] = (short) (origin[0]);
                                ((PositionedSprite) sprites[3]).position[1] = (short) ((display.getHeight() >> 1) + (sprites[3].getHeight() >> 1));
                                // A new 2500 ms deadline is set for sub-state 12, which then
                                // returns to sub-state 6.
                                lastFrameTime = System.currentTimeMillis() + 2500L;

                                subState = 12;
                            }

                            break;

                        case 12:

                            if (lastFrameTime > System.currentTimeMillis()) {
                                fillScreen(16777215);
                                sprites[4].paint(graphics, ((PositionedSprite) sprites[4]).position[0], ((PositionedSprite) sprites[4]).position[1], (byte) 0);
                                sprites[3].paint(graphics, ((PositionedSprite) sprites[3]).position[0], ((PositionedSprite) sprites[3]).position[1], (byte) 0);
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
                    drawCounter(subState, layout.length);

                    break;

                case 3:
                    fillScreen(6697830);
                    centerOn(boxWidth, boxHeight);
                    drawPanel(origin, new int[]{boxWidth, boxHeight}, true, true, true, true);

                    drawCounter(subState, GameData.menuItems.length);
                    break;

                case 4:
                    fillScreen(6697830);
                    centerOn(boxWidth, boxHeight);
                    drawPanel(origin, new int[]{boxWidth, boxHeight}, false, true, true, true);

                    drawCounter(subState, GameData.settingNames.length);

                    // lines[subState] is the title of the selected setting, drawn 10 px above the
                    // box centre. It is indexed before the bound check below, so lines must have
                    // an entry for every subState value.
                    centerOn(font2.charWidth * lines[subState].length(), font2.charHeight);
                    font2.drawText(graphics, lines[subState], origin[0], origin[1] - 10, font2.charWidth * lines[subState].length(), font2.charHeight, 0, lines[subState].length(), false, 0);

                    // Only indexes that have a setting name get the two option labels. Any further
                    // row shows just its title.
                    if (subState < GameData.settingNames.length) {
                        Sprite arrowIcon = icons[1];
                        int leftX = 0;
                        int rightX = 0;
                        int rowY = 0;

                        int firstWidth = font2.charWidth * labelPairs[subState][0].length();
                        centerOn(firstWidth, font2.charHeight);
                        font2.drawText(graphics, labelPairs[subState][0], origin[0], origin[1] + 5, font2.charWidth * labelPairs[subState][0].length(), font2.charHeight, 0, labelPairs[subState][0].length(), false, 0);

                        // The arrows mark the selected option of the setting
                        if ((subState == 0 && frameCount == 0) || (subState == 1 && focusIndex == 0)) {
                            leftX = origin[0];
                            // rightX is the x of the last character of the label, so the right
                            // arrow sits 8 px past that character's left edge.
                            rightX = leftX + firstWidth - font2.charWidth;
                            rowY = origin[1] + 5;
                        }

                        int secondWidth = font2.charWidth * labelPairs[subState][1].length();
                        centerOn(secondWidth, font2.charHeight);
                        font2.drawText(graphics, labelPairs[subState][1], origin[0], origin[1] + 15, font2.charWidth * labelPairs[subState][1].length(), font2.charHeight, 0, labelPairs[subState][1].length(), false, 0);

                        // A leftX or rowY that is still 0 means the first option was not picked,
                        // so the arrows mark the second label 15 px below the centre.
                        if (leftX == 0 || rowY == 0) {
                            leftX = origin[0];
                            rightX = leftX + secondWidth - font2.charWidth;
                            rowY = origin[1] + 15;
                        }

                        // The arrow is centred vertically on the text row. For example, with an 8
                        // px font and a 4 px icon it is offset 4 - 2 = 2 px.
                        int arrowY = rowY + ((font2.charHeight >> 1) - (icons[1].getHeight() >> 1));
                        arrowIcon.paint(graphics, (leftX - 8), arrowY, (byte) 0);
                        arrowIcon.paint(graphics, (rightX + 8), arrowY, (byte) 0);
                    }
                    break;

                case 5:
                    switch (subState) {

                        case 1:
                            fillScreen(6697830);
                            centerOn(levelLimits[0][0], levelLimits[0][1]);
                            drawTextMenu(new int[]{origin[0], origin[1]}, levelLimits[0], -1);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                case 6:
                    renderScrollingText(baseX, baseY);
                    drawBanner((short) 219, 2);
                    break;

                case 8:
                    switch (subState) {

                        case 1:
                            // Part 0 is the panel frame. Parts 2 to 4 hold text lines 1 to 3, and
                            // part 5 only supplies the vertical offset of the arrows.
                            drawPanel(levelLimits[0], rectB[0], false, false, false, true);

                            font2.drawText(graphics, lines[1], levelLimits[2][0], levelLimits[2][1], rectB[2][0], rectB[2][1], 0, lines[1].length(), false, 0);

                            font2.drawText(graphics, lines[2], levelLimits[3][0], levelLimits[3][1], rectB[3][0], rectB[3][1], 0, lines[2].length(), false, 0);

                            font2.drawText(graphics, lines[3], levelLimits[4][0], levelLimits[4][1], rectB[4][0], rectB[4][1], 0, lines[3].length(), false, 0);

                            Sprite arrowIcon = icons[1];

                            // pageIndex 0 puts the arrows around line 2, any other value puts them
                            // around line 3.
                            if (pageIndex == 0) {

                                arrowIcon.paint(graphics, (levelLimits[3][0] - 8), (levelLimits[3][1] + rectB[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (levelLimits[3][0] + rectB[3][0] + 8), (levelLimits[3][1] + rectB[5][1]), (byte) 0);

                            } else {
                                arrowIcon.paint(graphics, (levelLimits[4][0] - 8), (levelLimits[4][1] + rectB[5][1]), (byte) 0);
                                arrowIcon.paint(graphics, (levelLimits[4][0] + rectB[4][0] + 8), (levelLimits[4][1] + rectB[5][1]), (byte) 0);
                            }

                            break;
                    }

                    break;

                case 9:
                    switch (subState) {

                        case 2:
                            drawMenuBox(levelLimits[0], rectB[0], cursorIndex);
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
                            drawSidebar();

                            textRenderer.loadText((short) 33, true, textBuffer);
                            centerOn(font2.charWidth * textBuffer.length(), boxHeight);
                            font2.drawText(graphics, textBuffer, origin[0], (origin[1] + boxHeight - (font2.charWidth << 1)), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            break;
                    }

                    break;

                case 15:

                    // These flags decide which overlays are drawn after the switch. A value of 0
                    // skips the overlay, and bannerType holds a banner resource id.
                    int tEndIndex_ = 0,
                            animationRowThreshold = 0,
                            verticalOffset = 0,
                            bannerType = 0;

                    switch (subState) {
                        case 1:
                            drawStatusBar();
                            battlefield.paint(graphics);
                            animationRowThreshold = 1;
                            verticalOffset = 1;
                            tEndIndex_ = 1;

                            // Banner 208 is shown only when the events list holds as many entries
                            // as there are player unit rows, and hero stats 0 and 23 are equal.
                            if ((events.size() == playerUnits.rowCount) && (hero.stats[0] == hero.stats[23])) {
                                bannerType = 208;
                            }

                            break;

                        case 2:
                            // The status bar is drawn here only while hero stat 26 is positive.
                            if (hero.stats[26] > 0) {
                                drawStatusBar();
                            }

                            battlefield.paint(graphics);
                            clearTileState();
                            drawMarkers();

                            animationRowThreshold = 1;
                            verticalOffset = 1;
                            tEndIndex_ = 1;

                            // When hero stat 0 falls below stat 26, banner 216 is raised, which
                            // moves the game to sub-state 5 below.
                            if (hero.stats[0] < hero.stats[26]) {
                                bannerType = 216;
                            }

                            break;

                        case 3:

                            animationRowThreshold = 1;
                            verticalOffset = 1;
                            tEndIndex_ = 1;

                            break;

                        case 4:
                            if (hero.actionState != 0) {
                                battlefield.paint(graphics);
                            }

                            animationRowThreshold = 1;
                            verticalOffset = 1;
                            tEndIndex_ = 1;

                            break;

                        case 5:
                            bannerType = 216;

                            animationRowThreshold = 1;
                            verticalOffset = 0;
                            tEndIndex_ = 1;

                            break;

                        case 6:

                            // Sub-state 6 draws the field only while hero stat 0 is at least stat
                            // 5. Otherwise it draws no overlays and shows banner 216.
                            if (hero.stats[0] >= hero.stats[5]) {
                                battlefield.paint(graphics);

                                short posture = hero.stats[10];

                                // Tile state is cleared only for hero postures 1 and 3.
                                if ((posture == 1) || (posture == 3)) {
                                    clearTileState();
                                }

                                drawMarkers();

                                tEndIndex_ = 1;
                                animationRowThreshold = 1;
                                verticalOffset = 1;
                                break;
                            }

                            bannerType = 216;

                            break;

                        case 8:

                            animationRowThreshold = 1;
                            verticalOffset = 1;
                            tEndIndex_ = 1;

                            break;

                        default:
                            battlefield.paint(graphics);
                            break;
                    }

                    // The top bar and animation update run in every sub-state of state 15, after
                    // that sub-state has drawn.
                    drawTopBar();
                    updateAnimations();

                    if (animationRowThreshold != 0) {
                        drawDamageFloat();
                    }

                    if (verticalOffset != 0) {
                        drawNearbyHealthBars(hero);
                    }

                    if (tEndIndex_ != 0) {
                        layoutBalls();
                        drawStats(graphics);
                    }

                    // Banner 216 also switches to state 15, sub-state 5, before it is drawn.
                    // Sub-state 5 sets the same banner, so it stays on screen on later frames.
                    if (bannerType > 0) {
                        if (bannerType == 216) {
                            setState(15, 5, false);
                        }

                        drawBanner((short) bannerType, 1);
                    }

                    break;

                case 16:
                    switch (subState) {

                        case 1:
                            battlefield.paint(graphics);
                            break;
                    }

                    break;

                case 18:
                    drawTopBar();
                    battlefield.paint(graphics);
                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 19:
                    battlefield.paint(graphics);
                    drawTopBar();
                    layoutBalls();
                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 20:
                    switch (subState) {

                        case 2:
                            drawTopBar();
                            battlefield.paint(graphics);
                            drawDamageFloat();
                            drawStats(graphics);

                            // subState is set to currentLine only while the panel and counter are
                            // drawn, then restored. This keeps the game in sub-state 2 while the
                            // counter shows the selected row.
                            int _splash_ = subState;

                            subState = currentLine;
                            centerOn(boxWidth, boxHeight);
                            drawPanel(origin, new int[]{boxWidth, boxHeight}, true, true, true, false);
                            drawCounter(subState, lines.length);
                            subState = _splash_;

                            // menuValues must have an entry for currentLine. An id of -1 shows
                            // cached unit 0 in the corner, and any other negative id shows no icon
                            // or values.
                            Integer z = (Integer) menuValues.elementAt(currentLine);

                            if (z.intValue() >= 0) {
                                Sprite imgIcon = getCachedUnit(z.intValue());
                                imgIcon.paint(graphics, (display.getWidth() - imgIcon.getWidth() - 2), (baseOffset + 2), (byte) 0);

                            } else if (z.intValue() == -1) {
                                Sprite imgIcon = getCachedUnit(0);
                                imgIcon.paint(graphics, (display.getWidth() - imgIcon.getWidth() - 2), (baseOffset + 2), (byte) 0);

                            }

                            if (z.intValue() >= 0) {
                                short[] itt = itemData.getRow((short) z.intValue());

                                // A positive first column of the item row is shown as a single
                                // number followed by icon 5, centred one line below the box
                                // centre.
                                if (itt[0] > 0) {
                                    textBuffer = new StringBuffer(new Short(itt[0]).toString());

                                    centerOn(textBuffer.length() * font2.charWidth, font2.charHeight);

                                    origin[1] += (font2.charHeight + 2);
                                    font2.drawText(graphics, textBuffer, origin[0], origin[1], 0, 0, 0, textBuffer.length(), false, 0);
                                    icons[5].paint(graphics, (origin[0] + textBuffer.length() * font2.charWidth), origin[1], (byte) 0);
                                } else {
                                    // Otherwise columns 4 and 5 of the item table are shown. For
                                    // example, 12 and 3 give "12  3", with icon 4 after "12" and
                                    // icon 3 after the whole text.
                                    int w_ = GameData.itemTable[z.intValue()][4];
                                    int t_ = GameData.itemTable[z.intValue()][5];

                                    StringBuffer w_2 = new StringBuffer(new Integer(w_).toString());
                                    StringBuffer t_2 = new StringBuffer(new Integer(t_).toString());

                                    if (t_ > 0) {
                                        textBuffer = new StringBuffer(t_2.toString());
                                        // t_ and w_ are reused as the digit counts of their
                                        // numbers. The counts stay positive, so the icon checks
                                        // below still follow the original values.
                                        t_ = t_2.length();

                                        if (w_ > 0) {
                                            textBuffer.insert(0, "  ").insert(0, w_2.toString());
                                            w_ = w_2.length();
                                        }
                                    } else if (w_ > 0) {
                                        textBuffer = new StringBuffer(w_2.toString());
                                        w_ = w_2.length();
                                    }

                                    // When both values are 0 or below, textBuffer keeps its
                                    // previous content and that content is drawn here.
                                    centerOn(textBuffer.length() * font2.charWidth, font2.charHeight);

                                    origin[1] += (font2.charHeight + 2);
                                    font2.drawText(graphics, textBuffer, origin[0], origin[1], 0, 0, 0, textBuffer.length(), false, 0);

                                    if (w_ > 0) {
                                        icons[4].paint(graphics, (origin[0] + w_2.length() * font2.charWidth), origin[1], (byte) 0);
                                    }

                                    if (t_ > 0) {
                                        icons[3].paint(graphics, (origin[0] + textBuffer.length() * font2.charWidth), origin[1], (byte) 0);
                                    }
                                }
                            }

                            // A dialog result below 1 is turned into a banner frame and shown over
                            // the list.
                            if ((dialogResult) < 1) {
                                drawBanner(toFrameIndex(dialogResult), 1);
                            }

                            break;
                    }

                    break;

                case 21:

                    if (hero.actionState != 0) {
                        battlefield.paint(graphics);
                    }

                    drawTopBar();

                    drawDamageFloat();
                    drawStats(graphics);

                    break;

                case 22:

                    switch (subState) {

                        case 3:
                            // The selection highlight is shown until 750 ms before the deadline
                            int i = (deadlineTime - 750L) > System.currentTimeMillis() ? 1 : 0;

                            fillScreen(6697830);
                            currentSprite.paint(graphics, 4, 4, (byte) 0);

                            // animState[0] non-zero means the portrait is the selected part.
                            if ((i != 0) && (animState[0] != 0)) {
                                graphics.setColor(10066380);
                                graphics.drawRect(levelLimits[0][0] - 1, levelLimits[0][1] - 1, (currentSprite.getWidth() + 1), (currentSprite.getHeight() + 1));
                            }

                            drawPanel(levelLimits[1], rectB[1], false, false, false, false);

                            // Each stat row is drawn charHeight + 2 px below the previous one,
                            // starting 10 px into the panel and 15 px from its left edge.
                            textBuffer = new StringBuffer(new StringBuffer().append("AP:").append(hero.stats[0]).append("/").append(hero.stats[23]).toString());
                            font2.drawText(graphics, textBuffer, (levelLimits[1][0] + 15), (levelLimits[1][1] + 10), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);
                            textBuffer = new StringBuffer(new StringBuffer().append("HP:").append(hero.stats[16]).append("/").append(hero.stats[24]).toString());

                            font2.drawText(graphics, textBuffer, (levelLimits[1][0] + 15), (levelLimits[1][1] + 10 + font2.charHeight + 2), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);
                            textBuffer = new StringBuffer(new StringBuffer().append("MP:").append(hero.stats[21]).append("/").append(hero.stats[25]).toString());

                            font2.drawText(graphics, textBuffer, (levelLimits[1][0] + 15), (levelLimits[1][1] + 10 + ((font2.charHeight + 2) << 1)), (font2.charWidth * textBuffer.length()), font2.charHeight, 0, textBuffer.length(), false, 0);

                            drawPanel(levelLimits[2], rectB[2], false, false, false, false);

                            // The three icons are centred assuming each is as wide as cached unit
                            // 0. For example, a 100 px panel and 16 px icons give a start of 50 -
                            // 5 - 16 - 8 = 21, and a span of 21 to 79.
                            int x = levelLimits[2][0] + (rectB[2][0] >> 1) - 5 - getCachedUnit(0).getWidth() - (getCachedUnit(0).getWidth() >> 1);
                            int y = levelLimits[2][1] + 5;
                            for (int j = 0; j < statIcons.length; j++) {
                                statIcons[j].paint(graphics, x, y, (byte) 0);

                                // animState[1] is 1-based, and 0 means none of the stat icons is
                                // selected.
                                if ((i != 0) && ((animState[1] - (j + 1)) == 0)) {
                                    graphics.setColor(3355494);
                                    graphics.drawRect(x - 1, y - 1, (statIcons[j].getWidth() + 1), (statIcons[j].getHeight() + 1));
                                }

                                x += (5 + statIcons[j].getWidth());
                            }

                            if (sprites != null) {
                                // The paging marks of the item panel are enabled only when there
                                // are more than 3 item sprites. The other mark follows whether the
                                // item row is selected.
                                drawPanel(levelLimits[3], rectB[3], false, sprites.length > 3, animState[2] != 0, false);

                                x = levelLimits[3][0] + (rectB[3][0] >> 1) - 5 - sprites[0].getWidth() - (sprites[0].getWidth() >> 1);
                                y = levelLimits[3][1] + 5;

                                // At most 3 sprites are shown, starting at pageIndex
                                for (int j = 0; ((sprites.length - (pageIndex + j)) > 0); j++) {
                                    sprites[pageIndex + j].paint(graphics, x, y, (byte) 0);

                                    // animState[2] is 1-based within the visible page, and 0 means
                                    // no item is selected.
                                    if ((i != 0) && ((animState[2] - (j + 1)) == 0)) {
                                        graphics.setColor(3355494);
                                        graphics.drawRect(x - 1, y - 1, (sprites[j].getWidth() + 1), (sprites[j].getHeight() + 1));
                                    }

                                    x += (5 + sprites[j].getWidth());

                                    if (j >= 2) {
                                        break;
                                    }
                                }
                            } else {
                                drawPanel(levelLimits[3], rectB[3], false, false, false, false);
                            }

                            drawBanner((short) 218, 2);

                            break;

                        case 4:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, levelLimits[0][0], levelLimits[0][1], (byte) 0);
                            drawPanel(levelLimits[1], rectB[1], false, false, false, false);

                            textBuffer = new StringBuffer();
                            textRenderer.loadText(
                                    hero.stats[27], true, textBuffer);
                            centerBox(levelLimits[1], rectB[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                            // The three text rows are centred in part 1: the name one character
                            // height above the centre, the level on it, and the XP one height
                            // below.
                            font2.drawText(graphics, textBuffer, origin[0], (origin[1] - font2.charHeight), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            textBuffer = new StringBuffer(new Integer(hero.stats[19]).toString());
                            textBuffer.insert(0, "LEVEL ");

                            centerBox(levelLimits[1], rectB[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                            font2.drawText(graphics, textBuffer, origin[0], origin[1], font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            short xp = hero.stats[33];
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

                            centerBox(levelLimits[1], rectB[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                            font2.drawText(graphics, textBuffer, origin[0], (origin[1] + font2.charHeight), font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            drawTextMenu(levelLimits[4], rectB[4], -1);
                            drawBanner((short) 218, 2);

                            break;

                        case 5:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, levelLimits[0][0], levelLimits[0][1], (byte) 0);
                            drawPanel(levelLimits[1], rectB[1], false, false, false, false);

                            short zz;
                            // A selected stat icon takes precedence. Otherwise the item id comes
                            // from the item row at pageIndex plus the selected 1-based slot.
                            if (animState[1] != 0) {
                                zz = idTable[0][(animState[1] - 1)];
                            } else {
                                zz = idTable[1][pageIndex + animState[2] - 1];
                            }

                            // Column 1 of the item table is the text id of the item description.
                            short tt = GameData.itemTable[zz][1];

                            textRenderer.loadText(tt, false, textBuffer);
                            centerBox(levelLimits[1], rectB[1], font2.charWidth * textBuffer.length(), font2.charHeight);
                            font2.drawText(graphics, textBuffer, origin[0], origin[1], font2.charWidth * textBuffer.length(), font2.charHeight, 0, textBuffer.length(), false, 0);

                            drawTextMenu(levelLimits[4], rectB[4], -1);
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
                            int subState_ = subState;
                            int[] sss = new int[2];
                            sss[0] = origin[0];
                            sss[1] = origin[1];

                            subState = currentLine;
                            drawPanel(sss, new int[]{boxWidth, boxHeight}, true, true, true, true);
                            drawCounterText(currentLine, lines.length, sss, new int[]{boxWidth, boxHeight});
                            subState = subState_;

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
                            // then drawn at that y - 15 + i * lineHeight, centred on its own
                            // width.
                            centerOn(80, 7);

                            // lines may be null or hold null rows. Those are skipped, but a
                            // skipped row still takes up its line spacing.
                            if (lines != null) {
                                for (int i = 0; i < lines.length; i++) {
                                    if (lines[i] != null) {

                                        centerOn(font2.charWidth * lines[i].length(), font2.charHeight);

                                        font2.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineHeight)), (font2.charWidth * lines[i].length()), font2.charHeight, 0, lines[i].length(), false, 0);
                                    }
                                }
                            }

                            centerOn(boxWidth, boxHeight);

                            // The bar height is half the width of icon 6, and the bar is inset
                            // four bar heights on each side. For example, a 16 px icon gives an 8
                            // px bar inset by 32 px in the box.
                            int barHeight = icons[6].getWidth() >> 1;

                            int blackPixels = barHeight << 2;
                            // The bar sits 7 px above the bottom of the box.
                            drawBar(graphics, (origin[0] + blackPixels), (origin[1] + boxHeight - 7 - barHeight), (boxWidth - (blackPixels << 1)), (barHeight), barBackColor, barFillColor);

                            break;
                    }

                    break;

                case 26:
                    switch (subState) {

                        case 1:
                            fillScreen(6697830);
                            currentSprite.paint(graphics, levelLimits[0][0], levelLimits[0][1], (byte) 0);
                            drawTextMenu(levelLimits[1], rectB[1], -1);
                            drawBanner((short) 219, 2);
                            break;
                    }

                    break;

                case 27:
                    switch (subState) {

                        case 1:
                            drawTopBar();
                            battlefield.paint(graphics);
                            drawPanel(levelLimits[0], rectB[0], false, false, false, true);

                            font2.drawText(graphics, lines[0], levelLimits[1][0], levelLimits[1][1], rectB[1][0], rectB[1][1], 0, lines[0].length(), false, 0);
                            drawBanner((short) 217, 2);

                            break;

                        case 2:
                            drawTopBar();
                            battlefield.paint(graphics);
                            drawPanel(levelLimits[0], rectB[0], false, false, false, true);

                            font2.drawText(graphics, lines[1], levelLimits[2][0], levelLimits[2][1], rectB[2][0], rectB[2][1], 0, lines[1].length(), false, 0);

                            font2.drawText(graphics, lines[2], levelLimits[3][0], levelLimits[3][1], rectB[3][0], rectB[3][1], 0, lines[2].length(), false, 0);

                            font2.drawText(graphics, lines[3], levelLimits[4][0], levelLimits[4][1], rectB[4][0], rectB[4][1], 0, lines[3].length(), false, 0);

                            Sprite npdIcon = icons[1];

                            if (pageIndex == 0) {

                                npdIcon.paint(graphics, (levelLimits[3][0] - 8), (levelLimits[3][1] + rectB[5][1]), (byte) 0);
                                npdIcon.paint(graphics, (levelLimits[3][0] + rectB[3][0] + 8), (levelLimits[3][1] + rectB[5][1]), (byte) 0);
                            } else {
                                npdIcon.paint(graphics, (levelLimits[4][0] - 8), (levelLimits[4][1] + rectB[5][1]), (byte) 0);
                                npdIcon.paint(graphics, (levelLimits[4][0] + rectB[4][0] + 8), (levelLimits[4][1] + rectB[5][1]), (byte) 0);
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
                                        centerOn(font2.charWidth * lines[i].length(), font2.charHeight);
                                        font2.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineHeight)), (font2.charWidth * lines[i].length()), font2.charHeight, 0, lines[i].length(), false, 0);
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
                                        centerOn(font2.charWidth * lines[i].length(), font2.charHeight);
                                        font2.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineHeight)), (font2.charWidth * lines[i].length()), font2.charHeight, 0, lines[i].length(), false, 0);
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
                                        centerOn(font2.charWidth * lines[i].length(), font2.charHeight);
                                        font2.drawText(graphics, lines[i], origin[0], (origin[1] - 15 + (i * lineHeight)), (font2.charWidth * lines[i].length()), font2.charHeight, 0, lines[i].length(), false, 0);
                                    }
                                }

                                // The picture goes on the row below the last line
                                int c = origin[1] - 15 + (i++ * lineHeight);

                                // pageIndex here selects which cached unit picture is shown, not a
                                // page.
                                Sprite res = getCachedUnit(pageIndex);

                                centerOn(res.getWidth(), res.getHeight());

                                origin[1] += (res.getHeight() >> 1);

                                res.paint(graphics, origin[0], c, (byte) 0);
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
}
